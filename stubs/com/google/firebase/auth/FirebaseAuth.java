/*
 * Sign-in stand-in for Firebase Auth, which is not served here: the signed-in user is the one whose
 * uid the system property firebase.auth.uid names, and nobody is signed in when it is not set.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    /**
     * New per call, unlike Firebase's shared default instance.
     */
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.auth.uid");
        return uid == null ? null : new FirebaseUser(uid);
    }
}

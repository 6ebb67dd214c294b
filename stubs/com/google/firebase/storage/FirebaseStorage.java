/*
 * Stand-in for Firebase Storage, which is not served here: the files under the folder that the
 * system property firebase.storage.dir names (the working directory when it is not set).
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        // New per call, unlike Firebase's shared instance.
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}

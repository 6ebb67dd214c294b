/*
 * Each sign-in sets the system properties that the database and billing classes read, then calls
 * reset on both. idle and read are the helpers the tests use after every action.
 */
package com.belrelin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;

/** Points the stand-ins' settings at the demo data in stubs/demo, signed in as one of its users. */
final class Demo {

    static void signIn(String uid) {
        System.setProperty("firebase.database.json", "stubs/demo/database.json");
        System.setProperty("firebase.storage.dir", "stubs/demo/storage");
        System.setProperty("firebase.auth.uid", uid);
        FirebaseDatabase.reset();
        BillingClient.reset();
    }

    /** Runs the main looper for a second, which ends every animation and callback on the way. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Object read(String path) {
        // getResult is taken at once with no waiting, so the task that get returns must already be
        // complete.
        return FirebaseDatabase.getInstance().getReference(path).get().getResult().getValue();
    }
}

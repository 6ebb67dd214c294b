/*
 * Builds the database paths of one user's coin fields under Users/<uid>, and holds the signed-in
 * user's coin count in one static field that a value listener keeps current. The count is
 * process-wide and read synchronously, so it is only as fresh as the last delivered snapshot.
 */
package com.belrelin.Util;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The database nodes of a user's superlikes (the coins that BillingActivity sells) and premium
 * membership, and the signed-in user's coin count as last read.
 */
public class FirebaseListener {

    /**
     * 0 until the first snapshot arrives, and also while the node is absent.
     */
    private static int currentCoin;

    public static DatabaseReference getCoinReference(String userId) {
        return getUserReference(userId).child("superlikeCount");
    }

    public static DatabaseReference getPremiumMembershipReference(String userId) {
        return getUserReference(userId).child("premiumMembership");
    }

    public static DatabaseReference getLastSuperlikeAddedReference(String userId) {
        return getUserReference(userId).child("lastSuperlikeAdded");
    }

    public static int getCurrentCoin() {
        return currentCoin;
    }

    /**
     * Keeps getCurrentCoin() at the user's superlikeCount from now on; the app starts it for the
     * signed-in user.
     */
    public static void startCoinListener(String userId) {
        // Each call adds its own listener, which stays attached and updates the count on every
        // change.
        getCoinReference(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Whole numbers arrive as Long and are narrowed to int.
                currentCoin = snapshot.getValue() == null ? 0 : ((Long) snapshot.getValue()).intValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static DatabaseReference getUserReference(String userId) {
        return FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
    }
}

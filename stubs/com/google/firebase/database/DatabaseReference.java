/* Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase). */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    private static long lastPushId;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    /** A child with a new unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        // Keys are a dash and a number, not Firebase's 20-character push ids.
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis() * 1000);
        return child("-" + lastPushId);
    }

    public String getKey() {
        return key();
    }

    /** Stores maps, strings, booleans, numbers and beans; null removes the node. */
    public void setValue(Object value) {
        database.set(path, value);
    }
}

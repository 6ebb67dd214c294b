/* Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): children in key order. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String startAfter;
    private final int limit;

    Query(FirebaseDatabase database, String path, String startAfter, int limit) {
        this.database = database;
        this.path = String.join("/", FirebaseDatabase.split(path));
        this.startAfter = startAfter;
        this.limit = limit;
    }

    public Query orderByKey() {
        return this;
    }

    public Query startAfter(String key) {
        return new Query(database, path, key, limit);
    }

    /**
     * Zero means no limit here and negatives are kept; Firebase throws IllegalArgumentException
     * below one.
     */
    public Query limitToFirst(int count) {
        return new Query(database, path, startAfter, count);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, false);
    }

    Object value() {
        Object value = database.get(path);
        if (!(value instanceof TreeMap) || (startAfter == null && limit == 0)) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> children = (TreeMap<String, Object>) value;
        Map<String, Object> result = new TreeMap<>();
        // Keys sort as plain strings here, so 10 precedes 9; Firebase puts integer-like keys
        // first, numerically.
        for (Map.Entry<String, Object> child : (startAfter == null ? children : children.tailMap(startAfter, false)).entrySet()) {
            if (limit > 0 && result.size() == limit) {
                break;
            }
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(key(), FirebaseDatabase.copy(value()));
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}

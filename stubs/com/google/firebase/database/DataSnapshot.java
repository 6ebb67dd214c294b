/* Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase). */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** A HashMap for a node, a String, Long, Double or Boolean for a leaf, null where nothing is. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        // Integer.class on a whole number throws ClassCastException here, as the value is a Long
        // and is only cast; Firebase converts it.
        return value instanceof Map ? FirebaseDatabase.toBean((Map<?, ?>) value, type) : type.cast(value);
    }

    public DataSnapshot child(String path) {
        DataSnapshot child = this;
        for (String part : FirebaseDatabase.split(path)) {
            child = new DataSnapshot(part, child.value instanceof Map ? ((Map<?, ?>) child.value).get(part) : null);
        }
        return child;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}

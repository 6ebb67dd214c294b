/*
 * Stand-in for Firebase Realtime Database, which is not served here: one in-memory tree per
 * process with real queries and listeners, whose callbacks arrive on the main thread. Setting:
 * the system property firebase.database.json names a JSON file whose tree the database starts with.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Nodes are TreeMaps in key order; leaves are String, Long, Double or Boolean. */
    private Object tree;
    private final List<Map.Entry<Query, ValueEventListener>> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String json = System.getProperty("firebase.database.json");
            try {
                if (json != null) {
                    instance.tree = plain(new JSONObject(new String(Files.readAllBytes(Paths.get(json)), "UTF-8")));
                }
            } catch (Exception e) {
                throw new IllegalStateException("firebase.database.json: " + json, e);
            }
        }
        return instance;
    }

    /** Drops the tree and its listeners: the next getInstance() starts again from the setting. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    Object get(String path) {
        Object node = tree;
        for (String part : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    void set(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Map.Entry<Query, ValueEventListener> entry : listeners) {
            before.add(copy(entry.getKey().value()));
        }
        // No key is checked here; Firebase rejects keys containing . # $ [ or ] with a
        // DatabaseException.
        tree = put(tree, split(path), 0, plain(value));
        for (int i = 0; i < before.size(); i++) {
            Map.Entry<Query, ValueEventListener> entry = listeners.get(i);
            if (!Objects.equals(before.get(i), entry.getKey().value())) {
                fire(entry.getKey(), entry.getValue());
            }
        }
    }

    void listen(Query query, ValueEventListener listener, boolean keep) {
        if (keep) {
            listeners.add(new AbstractMap.SimpleEntry<>(query, listener));
        }
        fire(query, listener);
    }

    void unlisten(String path, ValueEventListener listener) {
        listeners.removeIf(entry -> entry.getKey().path.equals(path) && entry.getValue() == listener);
    }

    private void fire(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = query.snapshot();
        // A listener removed before its event arrives hears of it no more.
        boolean kept = listeners.stream().anyMatch(entry -> entry.getValue() == listener);
        main.post(() -> {
            if (!kept || listeners.stream().anyMatch(entry -> entry.getValue() == listener)) {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static Object put(Object node, String[] parts, int i, Object value) {
        if (i == parts.length) {
            return value;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        Object child = put(map.get(parts[i]), parts, i + 1, value);
        if (child == null) {
            map.remove(parts[i]);
        } else {
            map.put(parts[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
    }

    /** A value as the tree keeps it: maps (and beans, by their getters) become TreeMaps, whole numbers Longs. */
    static Object plain(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> fields = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                fields.put(entry.getKey().toString(), entry.getValue());
            }
        } else if (value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, ((JSONObject) value).opt(key));
            }
        } else {
            // A List or array has no such getters, so it is dropped as empty here; Firebase stores
            // a list as a node keyed 0, 1, 2.
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                // Only get-prefixed getters count here; Firebase also reads is-prefixed boolean
                // getters and public fields.
                if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")
                        && getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())) {
                    try {
                        fields.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), getter.invoke(value));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        Map<String, Object> node = new TreeMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object child = plain(entry.getValue());
            if (child != null) {
                node.put(entry.getKey(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** A value as the callers get it: each node a HashMap (a LinkedHashMap in key order). */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    static <T> T toBean(Map<?, ?> map, Class<T> type) {
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            // Fields are set directly by name, private ones too, and setters are skipped, where
            // Firebase uses setters or public fields; only Long to int is converted, so a Long for
            // a double field or a map for a bean field throws.
            for (Field field : type.getDeclaredFields()) {
                Object value = map.get(field.getName());
                if (value == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (value instanceof Long && (field.getType() == int.class || field.getType() == Integer.class)) {
                    value = ((Long) value).intValue();
                }
                field.setAccessible(true);
                field.set(bean, value);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a constructor without arguments", e);
        }
    }
}

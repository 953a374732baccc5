/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database is
 * not served here). It keeps the whole database as a JSON tree in memory, loaded on first use
 * from stubs/database.json or from the file named by the system property "database".
 * Listeners get the value at their path soon after they are added and again after each write
 * that touches that path, posted to the main thread as the server's answers are.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> root = new TreeMap<>();
    final List<DatabaseReference> listenerPaths = new ArrayList<>();
    final List<ValueEventListener> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            try {
                String file = System.getProperty("database", "stubs/database.json");
                String json = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
                instance.root.putAll((Map<String, Object>) fromJson(new JSONObject(json)));
            } catch (Exception e) {
                throw new IllegalStateException("The database file cannot be read", e);
            }
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    /** JSON objects become sorted maps, so children come in key order; whole numbers become Long. */
    static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> node = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                node.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return node;
        }
        if (json instanceof Integer)
            return ((Integer) json).longValue();
        // Arrays stay JSONArray objects and JSON nulls stay JSONObject.NULL, unlike Firebase,
        // which gives arrays back as Lists and keeps no child for null.
        return json;
    }

    /** Deep copy of a subtree; maps are copied so that a snapshot does not change after a write. */
    static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> node = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
            node.put(entry.getKey(), copy(entry.getValue()));
        return node;
    }

    synchronized Object valueAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Posts the current value at reference's path to the listener, unless it is removed by then. */
    void post(final DatabaseReference reference, final ValueEventListener listener) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!listeners.contains(listener))
                        return;
                }
                List<String> path = reference.path;
                String key = path.isEmpty() ? null : path.get(path.size() - 1);
                listener.onDataChange(new DataSnapshot(key, copy(valueAt(path))));
            }
        });
    }

    /** Tells every listener whose path lies above or below a written path. */
    synchronized void changed(List<List<String>> written) {
        for (int i = 0; i < listeners.size(); i++) {
            List<String> path = listenerPaths.get(i).path;
            for (List<String> write : written) {
                int common = Math.min(path.size(), write.size());
                if (path.subList(0, common).equals(write.subList(0, common))) {
                    post(listenerPaths.get(i), listeners.get(i));
                    break;
                }
            }
        }
    }
}

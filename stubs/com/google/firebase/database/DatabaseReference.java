/*
 * Stand-in for the Firebase Realtime Database client: a path in FirebaseDatabase's tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listenerPaths.add(this);
            database.listeners.add(listener);
        }
        database.post(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            int index;
            while ((index = database.listeners.indexOf(listener)) >= 0) {
                database.listeners.remove(index);
                database.listenerPaths.remove(index);
            }
        }
    }

    /** Writes each value under its key (a path relative to this one), keeping the other children. */
    public void updateChildren(Map<String, Object> update) {
        List<List<String>> written = new ArrayList<>();
        synchronized (database) {
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                List<String> target = child(entry.getKey()).path;
                Map<String, Object> node = database.root;
                for (String key : target.subList(0, target.size() - 1)) {
                    if (!(node.get(key) instanceof Map))
                        node.put(key, new TreeMap<String, Object>());
                    node = (Map<String, Object>) node.get(key);
                }
                // A null value stays as a child holding null and is counted by getChildrenCount,
                // unlike Firebase, where writing null deletes that child.
                node.put(target.get(target.size() - 1), FirebaseDatabase.copy(entry.getValue()));
                written.add(target);
            }
        }
        database.changed(written);
    }
}

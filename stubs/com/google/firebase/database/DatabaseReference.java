// Stand-in for Firebase Realtime Database: a path that can be read (as a Query) and written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> child = new ArrayList<>(path);
        // Keys are not checked here; Firebase throws for keys holding '.', '#', '$', '[' or ']'.
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) child.add(key);
        }
        return new DatabaseReference(db, child);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        db.set(path, FirebaseDatabase.toStored(value));
        return db.written(path);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> at = new ArrayList<>(path);
            at.addAll(Arrays.asList(e.getKey().split("/")));
            db.set(at, FirebaseDatabase.toStored(e.getValue()));
        }
        return db.written(path);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}

// Stand-in for Firebase Realtime Database (the real service can't be reached here): one JSON-like
// tree held in memory per app process, started from the JSON file that the system property
// "database.json" names, if any. Writes apply at once; callbacks arrive later on the main looper.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static FirebaseDatabase instance;
    private static Object owner;

    final Handler main = new Handler(Looper.getMainLooper());
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();
    private Map<String, Object> root = new TreeMap<>();
    private long lastPushTime;
    private int pushCount;

    /** One database per app process (a new application, as in each test, starts a new one). */
    public static synchronized FirebaseDatabase getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseDatabase();
            owner = app;
            String file = System.getProperty("database.json");
            if (file != null && !file.isEmpty()) {
                try (Reader in = new FileReader(file)) {
                    instance.root = asMap(fromJson(GSON.fromJson(in, JsonElement.class)));
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /**
     * Does nothing here, as there is no connection; Firebase reconnects to its server.
     */
    public void goOnline() {
    }

    /** Keys made from the time and a counter, so that they sort in the order they were made. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            pushCount++;
        } else {
            lastPushTime = now;
            pushCount = 0;
        }
        // Firebase's push IDs are 20 characters from a 64-character alphabet with a random tail;
        // these are '-' and 18 digits, e.g. time 5 and count 2 give -000000000000500002.
        return String.format("-%013d%05d", lastPushTime, pushCount);
    }

    Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    void set(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof Map ? asMap(value) : new TreeMap<>();
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(key, next);
            }
            node = asMap(next);
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        // a node left without children no longer exists
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    /** Tells every listener whose path lies above or below the written one, and completes the write. */
    Task<Void> written(List<String> path) {
        for (Map.Entry<ValueEventListener, Query> e : new ArrayList<>(listeners.entrySet())) {
            List<String> at = e.getValue().path;
            int n = Math.min(at.size(), path.size());
            if (at.subList(0, n).equals(path.subList(0, n))) e.getValue().fire(e.getKey());
        }
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        main.post(() -> done.setResult(null));
        return done.getTask();
    }

    /** Stored form of a value: objects as maps of their fields, whole numbers as Long. */
    static Object toStored(Object value) {
        // Gson reads every non-transient field, private ones included, while Firebase maps public
        // getters and public fields.
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                Object child = fromJson(e.getValue());
                if (child != null) map.put(e.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        // JSON arrays are dropped here, while Firebase stores a list as children keyed 0, 1, 2 and
        // so on.
        if (!json.isJsonPrimitive()) return null;
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }
}

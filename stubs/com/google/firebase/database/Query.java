// Stand-in for Firebase Realtime Database: a read of one path, optionally ordered and filtered.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private boolean ordered;
    private String orderChild;
    private Object equal, start, end;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = child;
        return q;
    }

    public Query orderByKey() {
        return copy();
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.equal = value;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.main.post(() -> listener.onDataChange(snapshot()));
    }

    /** Fires now and again after every write at, above or below this path, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listeners.put(listener, this);
        fire(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.listeners.remove(listener);
    }

    void fire(ValueEventListener listener) {
        db.main.post(() -> {
            // onCancelled is never called here; Firebase calls it when a read is refused, such as
            // by its security rules.
            if (db.listeners.containsKey(listener)) listener.onDataChange(snapshot());
        });
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.ordered = true;
        q.orderChild = orderChild;
        q.equal = equal;
        q.start = start;
        q.end = end;
        return q;
    }

    private DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = DataSnapshot.copy(db.get(path));
        if (!ordered || !(value instanceof Map)) return new DataSnapshot(key, value);
        List<Map.Entry<String, Object>> children = new ArrayList<>(FirebaseDatabase.asMap(value).entrySet());
        children.sort(Comparator.comparing(this::sortValue, Query::compare).thenComparing(Map.Entry::getKey));
        Map<String, Object> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object v = sortValue(child);
            if (equal != null && compare(v, equal) != 0) continue;
            if (start != null && compare(v, start) < 0) continue;
            if (end != null && compare(v, end) > 0) continue;
            kept.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, kept.isEmpty() ? null : kept);
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        // Keys compare as plain text here, so 10 sorts before 9; Firebase puts keys that are whole
        // 32-bit numbers first, in numeric order.
        if (orderChild == null) return child.getKey();
        Object v = child.getValue();
        return v instanceof Map ? FirebaseDatabase.asMap(v).get(orderChild) : null;
    }

    /** Firebase's order: missing values, then false and true, then numbers, then text. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}

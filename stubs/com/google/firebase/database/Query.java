// Stand-in for the realtime database SDK: a read view of a path, filtered by key.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the in-memory tree under the database lock. endAt always compares keys whatever ordering
 * was asked for, so orderByKey changes nothing. limitToLast takes any n, with a negative one
 * meaning no limit, whereas the SDK rejects values that are not positive.
 */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String end;
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, String end, int limit) {
        this.db = db;
        this.path = path;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByKey() {
        return new Query(db, path, end, limit);
    }

    public Query endAt(String key) {
        return new Query(db, path, key, limit);
    }

    public Query limitToLast(int n) {
        return new Query(db, path, end, n);
    }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        synchronized (db.lock) {
            FirebaseDatabase.Registration r = new FirebaseDatabase.Registration(this, l);
            r.last = read();
            db.registrations.add(r);
            db.deliver(r, r.last);
        }
        return l;
    }

    public void addListenerForSingleValueEvent(ValueEventListener l) {
        synchronized (db.lock) {
            db.deliver(new FirebaseDatabase.Registration(this, l), read());
        }
    }

    public void removeEventListener(ValueEventListener l) {
        synchronized (db.lock) {
            db.registrations.removeIf(r -> {
                boolean match = r.listener == l && r.query.path.equals(path);
                if (match) r.live = false;
                return match;
            });
        }
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // Call with db.lock held: a copy of the value here, holding only the kept children.
    @SuppressWarnings("unchecked")
    Object read() {
        Object node = db.get(path);
        if (!(node instanceof Map) || (end == null && limit < 0)) return FirebaseDatabase.copy(node);
        TreeMap<String, Object> out = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (end == null || FirebaseDatabase.KEY_ORDER.compare(e.getKey(), end) <= 0) {
                out.put(e.getKey(), FirebaseDatabase.copy(e.getValue()));
            }
        }
        while (limit >= 0 && out.size() > limit) out.pollFirstEntry();
        return out.isEmpty() ? null : out;
    }
}

// Stand-in for the realtime database SDK: a path in the tree that can be written.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, -1);
    }

    public DatabaseReference child(String path) {
        List<String> list = new ArrayList<>(this.path);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) list.add(segment);
        }
        return new DatabaseReference(db, list);
    }

    public DatabaseReference push() {
        return child(pushKey());
    }

    public void setValue(Object value) {
        // Unlike the SDK, which queues the write and returns a Task, this stub stores the value at
        // once under db.lock and returns nothing.
        synchronized (db.lock) {
            try {
                db.set(path, normalize(value, db.get(path)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public String getKey() {
        return key();
    }

    // 8 characters of millisecond time, then 12 of a per-process counter.
    private static synchronized String pushKey() {
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        long count = pushCount++;
        for (int i = 7; i >= 0; i--, time >>= 6) key[i] = PUSH_CHARS.charAt((int) (time & 63));
        // The SDK fills these last 12 characters randomly; here a process-wide counter fills them,
        // so keys differ by counting, not by chance.
        for (int i = 19; i >= 8; i--, count >>= 6) key[i] = PUSH_CHARS.charAt((int) (count & 63));
        return new String(key);
    }

    // Turns a value into the stored form; old is what is stored there now (for increments).
    private static Object normalize(Object value, Object old) throws ReflectiveOperationException {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof ServerValue.Increment) {
            long delta = ((ServerValue.Increment) value).delta;
            if (old instanceof Double) return normalize((Double) old + delta, null);
            return old instanceof Long ? (Long) old + delta : delta;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) return (long) d;
            return d;
        }
        Map<String, Object> in = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) in.put(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) in.put(String.valueOf(i), list.get(i));
        } else {
            in = beanToMap(value);
        }
        Map<String, Object> out = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            Object oldChild = old instanceof Map ? ((Map<?, ?>) old).get(e.getKey()) : null;
            Object child = normalize(e.getValue(), oldChild);
            if (child != null) out.put(e.getKey(), child);
        }
        return out.isEmpty() ? null : out;
    }

    private static Map<String, Object> beanToMap(Object bean) throws ReflectiveOperationException {
        Map<String, Object> map = new HashMap<>();
        // Unlike the SDK's class mapper, this stub reads every public instance field and getter
        // and ignores annotations such as @Exclude or @PropertyName.
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            map.put(f.getName(), f.get(bean));
        }
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || name.equals("getClass")) continue;
            boolean isBool = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2 && isBool) {
                property = name.substring(2);
            } else {
                continue;
            }
            m.setAccessible(true);
            map.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
        }
        return map;
    }
}

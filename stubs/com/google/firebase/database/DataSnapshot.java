// Stand-in for the realtime database SDK: an immutable copy of the data at a path.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        try {
            return (T) convert(value, type);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Class<?> type) throws ReflectiveOperationException {
        if (v == null) return null;
        if (type == Object.class || type == Map.class) return FirebaseDatabase.copy(v);
        if (type == String.class) return v.toString();
        if (type == Boolean.class || type == boolean.class) return v;
        if (type == Long.class || type == long.class) return ((Number) v).longValue();
        if (type == Integer.class || type == int.class) return ((Number) v).intValue();
        if (type == Double.class || type == double.class) return ((Number) v).doubleValue();
        if (type == Float.class || type == float.class) return ((Number) v).floatValue();
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            String name = e.getKey();
            Method setter = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
                        && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                    setter = m;
                }
            }
            if (setter != null) {
                setter.setAccessible(true);
                setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                continue;
            }
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(bean, convert(e.getValue(), f.getType()));
                    break;
                } catch (NoSuchFieldException ignored) {
                    // look in the superclass
                }
            }
        }
        return bean;
    }
}

// Stand-in for the Firebase Realtime Database server and object mapper: one in-process tree of maps.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Leaves are String, Long, Double or Boolean; inner nodes are maps. Lists and beans are stored as
 * maps; empty nodes do not exist. Listeners are called on the writer's thread after each write.
 */
final class DataTree {

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private static Integer intKey(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // reads

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return copy(node);
    }

    DataSnapshot snapshot(Query query) {
        Object value = read(query.path);
        if (query.orderBy != null && value instanceof Map) {
            Map<String, Object> filtered = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(query.orderBy) : null;
                if (valueEquals(child, query.equalTo)) filtered.put((String) e.getKey(), e.getValue());
            }
            value = filtered.isEmpty() ? null : filtered;
        } else if (query.orderBy != null && value != null) {
            value = null;
        }
        return new DataSnapshot(query.getKeyOfPath(), value);
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a != null && a.equals(b);
    }

    // writes

    void set(List<String> path, Object value) {
        Object converted = toTree(value);
        synchronized (this) {
            write(path, converted);
        }
        dispatch();
    }

    void update(List<String> path, Map<String, Object> values) {
        Map<List<String>, Object> converted = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(Query.split(e.getKey()));
            converted.put(childPath, toTree(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : converted.entrySet()) {
                write(e.getKey(), e.getValue());
            }
        }
        dispatch();
    }

    @SuppressWarnings("unchecked")
    private void write(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
            // prune parents left empty, so that their snapshots stop existing
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(last, value);
        }
    }

    /**
     * Each key takes twelve fresh random characters, so keys made in the same millisecond may sort
     * out of order; real push ids raise the previous random part by one instead.
     */
    String pushKey() {
        long now = System.currentTimeMillis();
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        }
        return new String(key);
    }

    // listeners

    void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        DataSnapshot snapshot = snapshot(query);
        registration.lastValue = snapshot.value;
        registrations.add(registration);
        listener.onDataChange(snapshot);
    }

    void removeListener(Query query, ValueEventListener listener) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.query.path.equals(query.path)) {
                registrations.remove(r);
            }
        }
    }

    /**
     * The real SDK delivers these callbacks later on the main thread, not inside the write call.
     */
    private void dispatch() {
        for (Registration r : registrations) {
            DataSnapshot snapshot = snapshot(r.query);
            synchronized (r) {
                if (Objects.equals(snapshot.value, r.lastValue)) continue;
                r.lastValue = snapshot.value;
            }
            if (registrations.contains(r)) {
                r.listener.onDataChange(snapshot);
            }
        }
    }

    // mapping: java -> tree

    @SuppressWarnings("unchecked")
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key type is turned into a string here, where the real mapper rejects maps
                // whose keys are not strings.
                putIfPresent(map, String.valueOf(e.getKey()), toTree(e.getValue()));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<Object>) value) {
                putIfPresent(map, String.valueOf(i++), toTree(item));
            }
        } else {
            // Only getter methods are read, so public fields without a getter are not stored,
            // unlike the real mapper, which also stores public fields.
            for (Method m : value.getClass().getMethods()) {
                String name = getterName(m);
                if (name == null) continue;
                try {
                    putIfPresent(map, propertyName(value.getClass(), m, name), toTree(m.invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot read property " + name + " of " + value.getClass(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    private static String getterName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) return decapitalize(n.substring(3));
        if (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** The stored key of a bean property: @PropertyName on the method or on the field of that name. */
    private static String propertyName(Class<?> type, Method m, String beanName) {
        PropertyName annotation = m.getAnnotation(PropertyName.class);
        if (annotation != null) return annotation.value();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(beanName);
                PropertyName fieldName = f.getAnnotation(PropertyName.class);
                return fieldName != null ? fieldName.value() : beanName;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return beanName;
    }

    // mapping: tree -> java

    @SuppressWarnings("unchecked")
    static Object fromTree(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == Object.class || Map.class.isAssignableFrom(raw)) return copy(value);
        // Any stored value becomes its text here, while the real mapper throws when a number or
        // boolean is read as a String.
        if (raw == String.class) return value.toString();
        // Returned unchecked here; the real mapper throws when the stored value is not a boolean.
        if (raw == Boolean.class || raw == boolean.class) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Cannot convert " + value + " to " + raw.getName());
        }
        Map<String, Object> map = (Map<String, Object>) value;
        if (List.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw)) {
            Type itemType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<String> keys = new ArrayList<>(map.keySet());
            keys.sort(KEY_ORDER);
            List<Object> list = new ArrayList<>(keys.size());
            for (String key : keys) list.add(fromTree(map.get(key), itemType));
            return list;
        }
        return toBean(map, raw);
    }

    private static Object toBean(Map<String, Object> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = findSetter(type, e.getKey());
                if (setter != null) {
                    setter.invoke(bean, fromTree(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, e.getKey());
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, fromTree(e.getValue(), field.getGenericType()));
                }
                // other keys are extra properties and are ignored
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map to " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String key) {
        for (Method m : type.getMethods()) {
            String n = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 1
                    || !n.startsWith("set") || n.length() <= 3) {
                continue;
            }
            PropertyName annotation = m.getAnnotation(PropertyName.class);
            String name = annotation != null ? annotation.value() : decapitalize(n.substring(3));
            if (name.equals(key)) return m;
        }
        return null;
    }

    private static Field findField(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                PropertyName annotation = f.getAnnotation(PropertyName.class);
                if (annotation != null && annotation.value().equals(key)) return f;
            }
        }
        try {
            Field f = type.getField(key);
            return Modifier.isStatic(f.getModifiers()) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }
}

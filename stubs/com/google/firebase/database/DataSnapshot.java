// Stand-in for firebase-database's DataSnapshot: an immutable copy of one node of the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        // Maps come back as map copies here, even with array-like integer keys, where the real SDK
        // gives a List.
        return DataTree.fromTree(value, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) DataTree.fromTree(value, valueType);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = null;
        for (String segment : Query.split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            last = segment;
        }
        return new DataSnapshot(last, node);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(value instanceof Map)) return Collections.emptyList();
        Map<?, ?> map = (Map<?, ?>) value;
        List<String> keys = new ArrayList<>();
        for (Object k : map.keySet()) keys.add((String) k);
        keys.sort(DataTree.KEY_ORDER);
        List<DataSnapshot> children = new ArrayList<>(keys.size());
        for (String k : keys) children.add(new DataSnapshot(k, map.get(k)));
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}

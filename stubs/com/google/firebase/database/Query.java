// Stand-in for firebase-database's Query: a location (and optional child-equality filter) in the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    final DataTree tree;
    final List<String> path;
    final String orderBy;
    final Object equalTo;

    Query(DataTree tree, List<String> path, String orderBy, Object equalTo) {
        this.tree = tree;
        this.path = Collections.unmodifiableList(path);
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    String getKeyOfPath() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void keepSynced(boolean keepSynced) {
        // the whole tree is local
    }

    /**
     * Without a following equalTo this query matches no children here, while the real one returns
     * all of them ordered by the child.
     */
    public Query orderByChild(String child) {
        return new Query(tree, path, child, null);
    }

    public Query equalTo(double value) {
        return new Query(tree, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(tree.snapshot(this));
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.removeListener(this, listener);
    }
}

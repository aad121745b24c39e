// Stand-in for firebase-database's DatabaseReference: writes go straight into the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(DataTree tree, List<String> path) {
        super(tree, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(tree, childPath);
    }

    public DatabaseReference push() {
        return child(tree.pushKey());
    }

    public String getKey() {
        return getKeyOfPath();
    }

    public Task<Void> setValue(Object value) {
        tree.set(path, value);
        // The task is already complete here, whereas the real one completes once the server
        // accepts the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        tree.update(path, update);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}

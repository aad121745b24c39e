// Stand-in for firebase-database's FirebaseDatabase: one in-process tree per process, kept in memory.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final DataTree tree = new DataTree();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // the tree lives as long as the process, as does the signed-in user
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(tree, Collections.emptyList());
    }
}

// Stand-in for firebase-common's FirebaseApp: the default app, created on first use.
package com.google.firebase;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static FirebaseApp instance;

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            instance = new FirebaseApp(DEFAULT_APP_NAME);
        }
        return instance;
    }

    public String getName() {
        return name;
    }
}

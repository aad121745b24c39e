// Stand-in for firebase-auth's FirebaseAuth: an in-memory sign-in that lasts as long as the process.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in the local account of the provider; the same provider always gives the same uid,
     * so its remote data is found again after a sign-out.
     */
    public FirebaseUser signInWithProvider(String providerId, String email) {
        String uid = UUID.nameUUIDFromBytes(providerId.getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser(uid, providerId, providerId, email);
        notifyListeners();
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** Like the real one, the listener is called at once with the current state. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }
}

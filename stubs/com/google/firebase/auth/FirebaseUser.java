// Stand-in for firebase-auth's FirebaseUser: a local account of one sign-in provider.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String providerId;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String providerId, String displayName, String email) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns the sign-in provider's id here; the real FirebaseUser gives "firebase".
     */
    public String getProviderId() {
        return providerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}

// Stand-in for firebase-ui-auth's User: the provider (and e-mail) a sign-in is asked for.
package com.firebase.ui.auth.data.model;

import java.io.Serializable;

/**
 * Serializable here, whereas firebase-ui's User is Parcelable. It keeps only the provider id and
 * e-mail.
 */
public class User implements Serializable {
    private final String providerId;
    private final String email;

    private User(String providerId, String email) {
        this.providerId = providerId;
        this.email = email;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getEmail() {
        return email;
    }

    public static class Builder {
        private final String providerId;
        private final String email;

        public Builder(String providerId, String email) {
            this.providerId = providerId;
            this.email = email;
        }

        public User build() {
            return new User(providerId, email);
        }
    }
}

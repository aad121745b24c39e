// Stand-in for firebase-ui-auth's AuthUI: provider configs and sign-out over the firebase-auth stand-in.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;

import java.io.Serializable;

public class AuthUI {
    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig implements Serializable {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(GoogleAuthProvider.PROVIDER_ID);
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig(FacebookAuthProvider.PROVIDER_ID);
            }
        }

        public static class TwitterBuilder {
            public IdpConfig build() {
                return new IdpConfig(TwitterAuthProvider.PROVIDER_ID);
            }
        }
    }
}

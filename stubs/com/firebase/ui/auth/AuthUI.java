// Stand-in for firebase-ui-auth's AuthUI: the provider configs that the sign-in prompt passes on.
package com.firebase.ui.auth;

public class AuthUI {

    public static class IdpConfig {

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class TwitterBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}

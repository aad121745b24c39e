// Stand-in for firebase-auth's TwitterAuthProvider: its provider id.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    private TwitterAuthProvider() {
    }
}

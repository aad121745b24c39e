// Stand-in for firebase-auth's GoogleAuthProvider: its provider id.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }
}

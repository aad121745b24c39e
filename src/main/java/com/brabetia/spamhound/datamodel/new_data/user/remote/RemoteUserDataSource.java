/*
 * Reads, merges and removes one user's settings node at app/settings/<userId> through RxFirebase
 * wrappers. All three methods build the same path, so the node written by saveUserSettings is the
 * one read and deleted.
 */
package com.brabetia.spamhound.datamodel.new_data.user.remote;

import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;

public class RemoteUserDataSource {

    private final FirebaseDatabase database;

    public RemoteUserDataSource(FirebaseDatabase database) {
        this.database = database;
    }

    /**
     * Reads the node once and maps it to FSettingsData instead of listening for later changes.
     */
    public Maybe<FSettingsData> getUserSettings(String userId) {
        return RxFirebaseDatabase.observeSingleValueEvent(
                database.getReference()
                        .child("app")
                        .child("settings")
                        .child(userId),
                FSettingsData.class
        );
    }

    /**
     * updateChildren sets only the keys in toMap and leaves any other children of the node as they
     * are.
     */
    public Completable saveUserSettings(String userId, FSettingsData data) {
        return RxFirebaseDatabase.updateChildren(
                database.getReference()
                        .child("app")
                        .child("settings")
                        .child(userId), data.toMap()
        );
    }

    /**
     * Setting the value to null removes the whole node, including keys that FSettingsData does not
     * know.
     */
    public CompletableSource delete(String userId) {
        return RxFirebaseDatabase.setValue(
                database.getReference()
                        .child("app")
                        .child("settings")
                        .child(userId), null
        );
    }
}

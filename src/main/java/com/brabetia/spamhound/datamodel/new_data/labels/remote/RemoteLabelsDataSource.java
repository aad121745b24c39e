/*
 * Reads and writes labels in the Firebase Realtime Database under app/labels/<userId>, with one
 * child node per label id. getUserLabels is a live stream of parsed labels. createLabel takes a
 * single snapshot of that stream to check for a name clash before it writes. Updates and deletes
 * write to the same path without reading first.
 */
package com.brabetia.spamhound.datamodel.new_data.labels.remote;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteLabelsDataSource {

    private final FirebaseDatabase database;

    public RemoteLabelsDataSource(FirebaseDatabase database) {
        this.database = database;
    }

    public Flowable<List<FLabelData>> getUserLabels(String userId) {
        Query ref = this.database.getReference().child("app").child("labels")
                .child(userId);
        // Keeps the client's local cache of this user's labels in step with the server, so later
        // listeners can be served from it.
        ref.keepSynced(true);
        return RxFirebaseDatabase.observeValueEvent(ref, labelsSnapshot -> {
            // The list is presized to the child count. Children that FLabelData.fromDataSnapshot
            // returns as null are skipped, so the list can be shorter.
            List<FLabelData> fLabelDataList = new ArrayList<>((int) labelsSnapshot.getChildrenCount());
            for (DataSnapshot dataSnapshot : labelsSnapshot.getChildren()) {
                FLabelData labelData = FLabelData.fromDataSnapshot(dataSnapshot);
                if (labelData != null) {
                    fLabelDataList.add(labelData);
                }
            }
            return fLabelDataList;
        });
    }

    public Completable createLabel(@NonNull String userId, @NonNull String labelId,
            @NonNull String labelName) {
        // take(1) turns the live listener into one snapshot, so the check runs once and the
        // Completable can finish. A label with the same name and the same id passes, so writing an
        // existing label again is allowed. The exception ends the chain with an error before
        // flatMapCompletable runs, so nothing is written.
        return getUserLabels(userId).take(1).doOnNext(dataList -> {
            for (FLabelData labelData : dataList) {
                if (TextUtils.equals(labelData.getName(), labelName) &&
                    !TextUtils.equals(labelData.getId(), labelId)) {
                    throw new IllegalArgumentException("Label with this name already exists: "
                                                       + labelName);
                }
            }
        }).flatMapCompletable(dataList -> {
            DatabaseReference ref = database.getReference().child("app").child("labels")
                    .child(userId);
            FLabelData fLabelData = new FLabelData(labelName);
            fLabelData.setId(labelId);
            // updateChildren merges the map's keys into the label node instead of replacing the
            // whole node.
            return RxFirebaseDatabase.updateChildren(ref.child(labelId), fLabelData.toMap());
        });
    }

    public Completable updateLabelName(String userId, String labelId, String labelName) {
        DatabaseReference ref = database.getReference().child("app").child("labels")
                .child(userId).child(labelId);
        // Merges the fields into the existing node at the label id, as createLabel does, but
        // without the name check.
        return RxFirebaseDatabase.updateChildren(ref, new FLabelData(labelId, labelName).toMap());
    }

    public Completable deleteLabel(String userId, String labelId) {
        DatabaseReference ref = database.getReference().child("app").child("labels")
                .child(userId);
        Map<String, Object> map = new HashMap<>(1);
        // In updateChildren a null value removes that child, so only this label's node goes and
        // its siblings stay.
        map.put(labelId, null);
        return RxFirebaseDatabase.updateChildren(ref, map);
    }

    public Completable deleteAllLabels(String userId) {
        DatabaseReference ref = database.getReference().child("app").child("labels")
                .child(userId);
        // Setting null removes the user's whole labels node at once.
        return RxFirebaseDatabase.setValue(ref, null);
    }
}

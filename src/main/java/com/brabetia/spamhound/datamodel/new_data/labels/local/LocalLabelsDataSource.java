/*
 * Wraps the label DAO from AppDB as Rx types for reading and writing labels. createLabel runs its
 * duplicate check, the insert and the drawer broadcast inside one Single, so none of it happens
 * until something subscribes. Updates and deletes are likewise deferred as Completables.
 */
package com.brabetia.spamhound.datamodel.new_data.labels.local;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.new_data.AppDB;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.List;

public class LocalLabelsDataSource {

    private final LabelDao labelDao;

    public LocalLabelsDataSource(AppDB db) {
        labelDao = db.getLabelsDao();
    }

    public Flowable<List<LabelEntity>> getLabels() {
        return labelDao.getLabels();
    }

    public Flowable<List<LabelEntity>> getLabels(String... labelsIds) {
        return labelDao.getLabels(labelsIds);
    }

    public Single<LabelEntity> createLabel(@NonNull String labelName, @Nullable String labelId) {
        return Single.fromCallable(() -> {
            // With no id the name is trimmed both for the lookup and for the stored label, so "
            // Work " is checked and saved as "Work". With an id the name is used untrimmed.
            LabelEntity sameNameLabel = labelDao.findLabelWithName(
                    TextUtils.isEmpty(labelId) ? labelName.trim() : labelName);
            if (sameNameLabel != null) {
                // Thrown inside fromCallable, so the subscriber gets it through onError and
                // nothing is inserted.
                throw new IllegalArgumentException("Label with this name already exist");
            }

            LabelEntity label;
            if (TextUtils.isEmpty(labelId)) {
                label = LabelEntity.create(labelName.trim());
            } else {
                label = new LabelEntity(labelId, labelName);
            }
            labelDao.insert(label);

            // update main drawer
            Context context = Factory.get().getApplicationContext();
            // Sent only after insert returns, so a failed insert sends no broadcast.
            context.sendBroadcast(new Intent("spamhound.action.update_main_drawer"));

            return label;
        });
    }

    public Completable updateLabelName(String labelId, String labelName) {
        // Builds a new entity from just the id and name, so the DAO update gets no other fields.
        return Completable.fromAction(() -> labelDao.update(new LabelEntity(labelId, labelName)));
    }

    public Completable deleteLabel(String labelId) {
        return Completable.fromAction(() -> labelDao.delete(labelId));
    }

    public Single<Integer> getLabelsCountByName(String labelName) {
        return labelDao.getLabelsCountByName(labelName);
    }
}

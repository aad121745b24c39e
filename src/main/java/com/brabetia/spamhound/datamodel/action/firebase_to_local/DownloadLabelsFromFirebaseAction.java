/*
 * Makes the local label set match the user's remote labels. A run reads the signed-in user's id,
 * then one snapshot of the local labels and one of the remote labels. It creates labels that exist
 * only remotely, renames labels whose names differ, and deletes local labels whose id is not in
 * the remote list. Label observers are notified once at the end if anything changed.
 * scheduleRepeating and cancelRepeating register and clear the periodic run under one action id.
 */
package com.brabetia.spamhound.datamodel.action.firebase_to_local;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.new_data.labels.LabelDataProvider;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.datamodel.new_data.labels.remote.FLabelData;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.Constants;

import java.util.List;
import java.util.Random;

/**
 * Executed periodically and download labels from firebase: the local labels become the remote
 * ones, with the remote ids.
 */
public class DownloadLabelsFromFirebaseAction extends Action {

    public static void scheduleRepeating() {
        DownloadLabelsFromFirebaseAction action = new DownloadLabelsFromFirebaseAction();
        // The first delay is drawn from 0 to 99, in the unit the action service uses. The period
        // is the default sync interval.
        Factory.get().getActionService().scheduleRepeatingAction(action, Constants.ACTION_DOWNLOAD_LABELS_ID,
                new Random().nextInt(100), Constants.DEFAULT_SYNC_INTERVAL);
    }

    public static void cancelRepeating() {
        // Cancelling works by registering the same id with no action, a delay of Long.MAX_VALUE
        // and a period of 0.
        Factory.get().getActionService().scheduleRepeatingAction(null, Constants.ACTION_DOWNLOAD_LABELS_ID, Long.MAX_VALUE, 0);
    }

    private DownloadLabelsFromFirebaseAction() {}

    @Override
    protected Bundle executeAction() {
        LabelDataProvider dataProvider = Factory.get().getLabelsProvider();

        String userId = dataProvider.getUserId().blockingGet();
        // Without a user id there are no remote labels to read, so the run ends with no change.
        if (userId == null) {
            return null;
        }

        // take(1) turns the stream into a single snapshot, and blockingFirst waits for it on the
        // action's thread.
        List<LabelEntity> localData = dataProvider.getLabels().take(1).blockingFirst();
        // A failed remote read ends the run, so it never reads as "no labels" and deletes them all.
        List<FLabelData> firebaseData = CommonUtils.runSafe(() -> dataProvider.getUserLabelsRemote(userId).take(1).blockingFirst());
        if (firebaseData == null) {
            return null;
        }

        boolean changed = false;
        for (FLabelData fb : firebaseData) {
            // Local and remote labels are paired by id, not by name. A renamed label is therefore
            // updated rather than deleted and created again.
            LabelEntity lc = CommonUtils.find(localData, l -> TextUtils.equals(l.getId(), fb.getId()));
            if (lc == null) {
                // A label whose name is taken locally by another id stays out until that one goes.
                changed |= dataProvider.createLabel(fb.getName(), fb.getId(), false).blockingGet() == null;
            } else if (!TextUtils.equals(lc.getName(), fb.getName())) {
                changed |= dataProvider.updateLabelName(fb.getId(), fb.getName(), false).blockingGet() == null;
            }
        }

        // localData is the snapshot taken before the first loop, so labels created there are not
        // checked here. Only local ids missing from the remote list are deleted.
        for (LabelEntity lc : localData) {
            if (CommonUtils.find(firebaseData, fb -> TextUtils.equals(lc.getId(), fb.getId())) == null) {
                dataProvider.deleteLabel(lc.getId(), false).blockingAwait();
                changed = true;
            }
        }

        // One notification covers all creates, renames and deletes of the run.
        if (changed) {
            FlagLabelContentProvider.notifyAllLabelsChanged();
        }
        return null;
    }

    private DownloadLabelsFromFirebaseAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DownloadLabelsFromFirebaseAction> CREATOR
            = new Parcelable.Creator<DownloadLabelsFromFirebaseAction>() {
        @Override
        public DownloadLabelsFromFirebaseAction createFromParcel(Parcel in) {
            return new DownloadLabelsFromFirebaseAction(in);
        }

        @Override
        public DownloadLabelsFromFirebaseAction[] newArray(int size) {
            return new DownloadLabelsFromFirebaseAction[size];
        }
    };
}

package com.brabetia.spamhound.datamodel.sync;

import android.text.TextUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.action.firebase_to_local.DownloadLabelsFromFirebaseAction;
import com.brabetia.spamhound.datamodel.action.firebase_to_local.DownloadRulesFromFirebaseAction;
import com.brabetia.spamhound.datamodel.action.firebase_to_local.DownloadSettingsFromFirebaseAction;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Completable;

import java.util.Arrays;

/**
 * Keeps the local data in step with the remote store while a user is signed in: on sign-in the
 * local data is pushed and the repeating downloads start; on sign-out they stop.
 */
public class FirebaseSyncManager {
    private String mSyncedUserId;

    public void init() {
        FirebaseAuth.getInstance().addAuthStateListener(this::onAuthStateChanged);
    }

    private synchronized void onAuthStateChanged(FirebaseAuth auth) {
        FirebaseUser user = auth.getCurrentUser();
        String userId = user == null ? null : user.getUid();
        if (TextUtils.equals(userId, mSyncedUserId)) {
            return;
        }
        if (mSyncedUserId != null) {
            DownloadRulesFromFirebaseAction.cancelRepeating();
            DownloadSettingsFromFirebaseAction.cancelRepeating();
            DownloadLabelsFromFirebaseAction.cancelRepeating();
        }
        mSyncedUserId = userId;
        if (userId != null) {
            // The downloads replace the local data with the remote copy, so what was made here
            // before the sign-in goes up first. The inbox shows its progress bar meanwhile.
            Factory.get().getSyncManager().setOnline(false);
            Completable.mergeDelayError(Arrays.asList(
                    Factory.get().getLabelsProvider().syncLocalToRemote(),
                    Factory.get().getRulesProvider().syncLocalToRemote(),
                    Factory.get().getUserSettingsProvider().syncLocalToRemote()))
                    .onErrorComplete()
                    .subscribe(() -> {
                        Factory.get().getSyncManager().setOnline(true);
                        if (TextUtils.equals(userId, mSyncedUserId)) {
                            DownloadLabelsFromFirebaseAction.scheduleRepeating();
                            DownloadRulesFromFirebaseAction.scheduleRepeating();
                            DownloadSettingsFromFirebaseAction.scheduleRepeating();
                        }
                    });
        }
    }
}

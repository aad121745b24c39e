/*
 * Pulls the user's settings from the remote store and overwrites the local copy when the two
 * differ. executeAction needs a signed-in user, a local settings object and a remote one; if any
 * of these is missing, nothing is written. The remote values for link blocking, short-number
 * blocking and automatic spam deletion are saved locally in one call. That call is awaited before
 * the action returns.
 */
package com.brabetia.spamhound.datamodel.action.firebase_to_local;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.new_data.mapping.LocalRemoteMapper;
import com.brabetia.spamhound.datamodel.new_data.user.UserDataProvider;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.datamodel.new_data.user.remote.FSettingsData;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.Constants;

import java.util.Random;

/**
 * Executed periodically and download user settings from firebase
 */
public class DownloadSettingsFromFirebaseAction extends Action {

    public static void downloadNow() {
        DownloadSettingsFromFirebaseAction action = new DownloadSettingsFromFirebaseAction();
        action.start();
    }

    public static void scheduleRepeating() {
        DownloadSettingsFromFirebaseAction action = new DownloadSettingsFromFirebaseAction();
        // Random start within 100 ms; the request code is unique to this schedule so
        // cancelRepeating stops only it.
        Factory.get().getActionService().scheduleRepeatingAction(action, REQUEST_CODE, new Random().nextInt(100), INTERVAL);
    }

    public static void cancelRepeating() {
        Factory.get().getActionService().scheduleRepeatingAction(null, REQUEST_CODE, Long.MAX_VALUE, 0);
    }

    private static final int REQUEST_CODE = Constants.ACTION_DOWNLOAD_SETTINGS_ID;
    /**
     * 30 × 1000 = 30000 ms between scheduled runs.
     */
    private static final long INTERVAL = 30 * DateUtils.SECOND_IN_MILLIS;

    private DownloadSettingsFromFirebaseAction() {}

    @Override
    protected Bundle executeAction() {
        LocalRemoteMapper mapper = LocalRemoteMapper.getInstance();
        UserDataProvider dataProvider = Factory.get().getUserSettingsProvider();

        String userId = dataProvider.getUserId().blockingGet();

        if (userId == null) {
            return null;
        }

        UserSettings localSettings = dataProvider.getUserSettings().blockingGet();
        // runSafe wraps the blocking remote read. A null result, like a null local object, leaves
        // local settings untouched.
        FSettingsData firebaseSettings = CommonUtils.runSafe(() -> dataProvider.getUserSettingsRemote(userId).blockingGet());

        if (localSettings != null && firebaseSettings != null) {
            // Saving only on a difference avoids a local write on every 30-second run when nothing
            // has changed.
            if (!mapper.equals(localSettings, firebaseSettings)) {
                dataProvider.saveSettings(
                        firebaseSettings.isBlockLinks(),
                        firebaseSettings.isBlockShortPhoneNumbers(),
                        firebaseSettings.isAutoDeleteSpam(),
                        false
                ).blockingAwait();
            }
        }

        return null;
    }

    private DownloadSettingsFromFirebaseAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DownloadSettingsFromFirebaseAction> CREATOR
            = new Parcelable.Creator<DownloadSettingsFromFirebaseAction>() {
        @Override
        public DownloadSettingsFromFirebaseAction createFromParcel(Parcel in) {
            return new DownloadSettingsFromFirebaseAction(in);
        }

        @Override
        public DownloadSettingsFromFirebaseAction[] newArray(int size) {
            return new DownloadSettingsFromFirebaseAction[size];
        }
    };
}

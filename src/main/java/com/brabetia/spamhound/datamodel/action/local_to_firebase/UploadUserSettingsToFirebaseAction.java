/*
 * Uploads the user's three settings flags to the remote store when they differ from what is stored
 * there. upload captures the flags in the action's bundle. executeAction rebuilds a UserSettings
 * from them, reads the remote settings for the signed-in user, and writes the remote copy only
 * when LocalRemoteMapper finds a difference. With no signed-in user, the action sends nothing.
 */
package com.brabetia.spamhound.datamodel.action.local_to_firebase;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.new_data.mapping.LocalRemoteMapper;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.datamodel.new_data.user.remote.FSettingsData;

/**
 * Upload changed settings when it's necessary
 */
public class UploadUserSettingsToFirebaseAction extends Action {

    public static void upload(boolean blockLinks, boolean blockShortNumbers, boolean isAutoDeleteSpamEnabled) {
        new UploadUserSettingsToFirebaseAction(blockLinks, blockShortNumbers, isAutoDeleteSpamEnabled).start();
    }

    public UploadUserSettingsToFirebaseAction(boolean blockLinks, boolean blockShortNumbers,
                                              boolean isAutoDeleteSpamEnabled) {
        actionParameters.putBoolean(KEY_BLOCK_LINKS, blockLinks);
        actionParameters.putBoolean(KEY_BLOCK_SHORT_NUMBERS, blockShortNumbers);
        actionParameters.putBoolean(KEY_AUTO_DELETE_SPAM, isAutoDeleteSpamEnabled);
    }

    @Override
    protected Bundle executeAction() {
        // The false defaults apply only if a key is missing; the public constructor sets all three
        // keys.
        boolean blockLinks = actionParameters.getBoolean(KEY_BLOCK_LINKS, false);
        boolean blockShortNumbers = actionParameters.getBoolean(KEY_BLOCK_SHORT_NUMBERS, false);
        boolean isAutoDeleteSpamEnabled = actionParameters.getBoolean(KEY_AUTO_DELETE_SPAM, false);
        UserSettings localSettings = new UserSettings(blockLinks, blockShortNumbers, isAutoDeleteSpamEnabled);

        String userId = Factory.get().getUserSettingsProvider().getUserId().blockingGet();
        if (userId != null) {
            // Reading first costs one extra request but skips the write when the remote store
            // already holds these values.
            FSettingsData remoteSettings = Factory.get().getUserSettingsProvider().getUserSettingsRemote(userId).blockingGet();

            if (!LocalRemoteMapper.getInstance().equals(localSettings, remoteSettings)) {
                Factory.get().getUserSettingsProvider().saveUserSettingsRemote(userId,
                        LocalRemoteMapper.getInstance().toRemote(localSettings)).blockingAwait();
            }
        }

        // Returns whatever the base Action returns for this call.
        return super.executeAction();
    }

    /**
     * Bundle keys shared by the constructor and executeAction; both sides must use the same
     * strings.
     */
    private static final String KEY_BLOCK_LINKS = "block_links";
    private static final String KEY_BLOCK_SHORT_NUMBERS = "block_short_numbers";
    private static final String KEY_AUTO_DELETE_SPAM = "automatically_delete_spam_messages";

    private UploadUserSettingsToFirebaseAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UploadUserSettingsToFirebaseAction> CREATOR
            = new Parcelable.Creator<UploadUserSettingsToFirebaseAction>() {
        @Override
        public UploadUserSettingsToFirebaseAction createFromParcel(Parcel in) {
            return new UploadUserSettingsToFirebaseAction(in);
        }

        @Override
        public UploadUserSettingsToFirebaseAction[] newArray(int size) {
            return new UploadUserSettingsToFirebaseAction[size];
        }
    };
}

/*
 * Combines settings stored on the device with a per-user copy in the Firebase Realtime Database.
 * Reads go only to the local provider. Saves write locally and hand the base class's doAndSync a
 * remote write keyed by user id, along with the sync flag. Every returned stream passes through
 * the matching RxUtils wrapper. The context kept at construction is used only to post a toast when
 * a save runs without sync.
 */
package com.brabetia.spamhound.datamodel.new_data.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.extra.BaseDataProvider;
import com.brabetia.spamhound.datamodel.new_data.extra.Local;
import com.brabetia.spamhound.datamodel.new_data.mapping.LocalRemoteMapper;
import com.brabetia.spamhound.datamodel.new_data.user.local.LocalUserDataProvider;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.datamodel.new_data.user.remote.FSettingsData;
import com.brabetia.spamhound.datamodel.new_data.user.remote.RemoteUserDataSource;
import com.brabetia.spamhound.util.RxUtils;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public class UserDataProvider extends BaseDataProvider {

    private final LocalUserDataProvider localUserDataProvider;
    private final RemoteUserDataSource remoteUserDataSource;
    /**
     * Held for showToast; the same context also builds the preferences-backed local provider.
     */
    Context context;

    public UserDataProvider(Context context, FirebaseDatabase firebaseDataBase) {
        localUserDataProvider = new LocalUserDataProvider(context);
        remoteUserDataSource = new RemoteUserDataSource(firebaseDataBase);
        this.context = context;
    }

    @Local
    public Single<UserSettings> getUserSettings() {
        return localUserDataProvider
                .getUserSettings()
                .compose(RxUtils.getSingleWrap());
    }

    /**
     * The toast is posted when this method is called, before anyone subscribes, so it shows even
     * if the returned Completable is never subscribed. The remote write builds an FSettingsData
     * from the same three flags, so both stores get identical values.
     */
    public Completable saveSettings(boolean blockLinks , boolean blockShortPhoneNumbers , boolean autoDeleteSpam , boolean sync) {

        if(!sync)
            showToast(context);

        return doAndSync(localUserDataProvider.saveSettings(blockLinks , blockShortPhoneNumbers , autoDeleteSpam), sync,
                userId -> remoteUserDataSource.saveUserSettings(userId , new FSettingsData(blockLinks , blockShortPhoneNumbers , autoDeleteSpam)))
                .compose(RxUtils.getCompletableWrap());
    }

    /**
     * Overload that always requests sync.
     */
    public Completable saveSettings(boolean blockLinks , boolean blockShortPhoneNumbers , boolean autoDeleteSpam) {
        return saveSettings(blockLinks , blockShortPhoneNumbers , autoDeleteSpam , true);
    }

    public Maybe<FSettingsData> getUserSettingsRemote(String userId) {
        return remoteUserDataSource.getUserSettings(userId)
                .compose(RxUtils.getMaybeWrap());
    }

    public Completable saveUserSettingsRemote(
            String userId, FSettingsData data
    ) {
        return remoteUserDataSource.saveUserSettings(userId, data)
                .compose(RxUtils.getCompletableWrap());
    }

    public Completable syncLocalToRemote() {

        // Passes an already-completed local step with sync forced to true, so the only real work
        // is the remote write.
        return doAndSync(Completable.complete() , true,
                userId -> {
                    // blockingGet waits for the local read inside the lambda; after the first read
                    // the local provider returns its cached copy.
                    UserSettings settings = localUserDataProvider.getUserSettings().blockingGet();
                    return saveUserSettingsRemote(userId, LocalRemoteMapper.getInstance().toRemote(settings) );
                }
        ).compose(RxUtils.getCompletableWrap());
    }

    public Completable deleteRemote() {
        // Resolves the user id through the base class and deletes that user's settings node.
        return getUserId()
                .flatMapCompletable(remoteUserDataSource::delete)
                .compose(RxUtils.getCompletableWrap());
    }

    private void showToast(Context context) {
        // Posting to a Handler on the main looper lets saveSettings be called from any thread,
        // since a toast must be shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getText(R.string.import_warn), Toast.LENGTH_SHORT).show());
    }
}

/*
 * Stores the three filter flags in the default SharedPreferences and keeps an in-memory copy after
 * the first read. getUserSettings loads that copy lazily, once, using double-checked locking, and
 * returns it on later calls. saveSettings writes to preferences, broadcasts a settings-update
 * intent through the application context, and then patches the cached copy in place so later reads
 * match what was written.
 */
package com.brabetia.spamhound.datamodel.new_data.user.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.util.RxUtils;

import io.reactivex.Completable;
import io.reactivex.Single;

public class LocalUserDataProvider {

    /**
     * volatile so that a value published inside the synchronized block in getSettings is seen by
     * threads reading without the lock; it stays null until the first read.
     */
    private volatile UserSettings cachedSettings;
    private final SharedPreferences sharedPreferences;

    public LocalUserDataProvider(Context context) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Single<UserSettings> getUserSettings() {
        return Single.fromCallable(this::getSettings)
                .compose(RxUtils.getSingleWrap());
    }

    public Completable saveSettings(boolean blockLinks , boolean blockShortPhoneNumbers , boolean autoDeleteSpam) {
        // The cache is patched only after editSettings returns without throwing; callers already
        // holding the cached UserSettings see the new values too, because the same object is
        // mutated.
        return Completable.fromAction(() -> editSettings(blockLinks , blockShortPhoneNumbers , autoDeleteSpam))
                .doOnComplete(() -> updateCachedCopy(blockLinks , blockShortPhoneNumbers , autoDeleteSpam))
                .compose(RxUtils.getCompletableWrap());
    }

    private UserSettings getSettings() {
        UserSettings settings = cachedSettings;
        if(settings == null) {
            // The lock is the class object, so all instances share it even though each has its own
            // cache; the second null check stops two threads that both saw null from reading
            // preferences twice.
            synchronized (LocalUserDataProvider.class) {
                settings = cachedSettings;
                if(settings == null) {
                    settings = readSettings();
                    cachedSettings = settings;
                }
            }
        }
        return settings;
    }

    private void updateCachedCopy(boolean blockLinks , boolean blockShortPhoneNumbers , boolean autoDeleteSpam) {
        UserSettings settings = cachedSettings;
        // If nothing is cached yet there is nothing to patch: the next getSettings reads the
        // preferences just written.
        if(settings != null) {
            settings.setBlockLinks(blockLinks);
            settings.setBlockShortPhoneNumbers(blockShortPhoneNumbers);
            settings.setAutoDeleteSpam(autoDeleteSpam);
        }
    }

    private void editSettings(boolean blockLinks , boolean blockShortPhoneNumbers , boolean autoDeleteSpam) {


        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the log lines below already read the new values.
        sharedPreferences.edit()
                .putBoolean(UserSettings.Fields.FIELD_BLOCK_LINKS, blockLinks)
                .putBoolean(UserSettings.Fields.FIELD_BLOCK_SHORT_NUMBERS, blockShortPhoneNumbers)
                .putBoolean(UserSettings.Fields.FIELD_AUTO_DELETE_SPAM, autoDeleteSpam)
                .apply();

        // Sent after the edit so receivers that reread preferences get the new values.
        Intent intent = new Intent("spamhound.action.update_settings_fragment");
        Factory.get().getApplicationContext().sendBroadcast(intent);

        Log.d("LocalUserDataProvider", "FIELD_BLOCK_LINKS " + sharedPreferences.getBoolean(UserSettings.Fields.FIELD_BLOCK_LINKS, false));
        Log.d("LocalUserDataProvider", "FIELD_BLOCK_SHORT_NUMBERS " + sharedPreferences.getBoolean(UserSettings.Fields.FIELD_BLOCK_SHORT_NUMBERS, false));
    }

    private UserSettings readSettings() {

        // Each missing key defaults to false, so settings that were never saved read as all three
        // flags off.
        boolean blockLinks = sharedPreferences.getBoolean(UserSettings.Fields.FIELD_BLOCK_LINKS, false);
        boolean blockNumbers = sharedPreferences.getBoolean(UserSettings.Fields.FIELD_BLOCK_SHORT_NUMBERS, false);
        boolean autoDeleteSpam = sharedPreferences.getBoolean(UserSettings.Fields.FIELD_AUTO_DELETE_SPAM, false);

        return new UserSettings(
                blockLinks,
                blockNumbers,
                autoDeleteSpam
        );
    }
}

/*
 * Static getter and setter pairs over the app's default shared preferences, one key per setting. A
 * getter's default applies until its setter first writes that key. Most methods take the
 * application context from the Factory, while the MIUI pair takes a caller context but reaches the
 * same default file. Writes use apply(), so values change in memory at once and reach disk later.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;

import com.brabetia.spamhound.Factory;

/**
 * App flags and notification settings kept in the default shared preferences.
 */
public class SharedPreferencesHelper {

    /**
     * Every key carries this prefix, for example
     * "com.brabetia.spamhound.preference.show_tutorial". Renaming a key string orphans any value
     * already stored under it.
     */
    private static final String PREFIX = "com.brabetia.spamhound.preference.";
    private static final String KEY_SHOW_TUTORIAL = PREFIX + "show_tutorial";
    private static final String KEY_CHANGE_DEFAULT_SETTINGS = PREFIX + "change_default_settings";
    private static final String KEY_SHOW_MIUI_AUTOSTART_DIALOG = PREFIX + "show_miui_autostart_dialog";
    private static final String KEY_SHOW_MIUI_POPUP_DIALOG = PREFIX + "show_miui_popup_dialog";
    private static final String KEY_SHOW_LOG_IN_PROMPT = PREFIX + "show_log_in_prompt";
    private static final String KEY_SHOW_DEFAULT_MESSENGER_DIALOG = PREFIX + "show_default_messenger_dialog";
    private static final String KEY_NOTIFICATIONS_ENABLED = PREFIX + "notifications_enabled";
    private static final String KEY_RINGTONE = PREFIX + "notification_ringtone";
    private static final String KEY_VIBRATION_ENABLED = PREFIX + "notification_vibration";

    /**
     * The default preference file is per package, so any context of the app returns the same
     * preferences.
     */
    private static SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences getPreferences() {
        return getPreferences(Factory.get().getApplicationContext());
    }

    public static boolean isNeedShowTutorial() {
        // Defaults to true, so the tutorial shows until setShowTutorial records false.
        return getPreferences().getBoolean(KEY_SHOW_TUTORIAL, true);
    }

    /**
     * Records that the tutorial has been shown, so it is not shown on the next start.
     */
    public static void setShowTutorial() {
        // apply() updates memory immediately, so a following isNeedShowTutorial() in this process
        // already returns false.
        getPreferences().edit().putBoolean(KEY_SHOW_TUTORIAL, false).apply();
    }

    public static boolean isChangeDefaultSettings() {
        // False until setChangeDefaultSettings stores a value.
        return getPreferences().getBoolean(KEY_CHANGE_DEFAULT_SETTINGS, false);
    }

    public static void setChangeDefaultSettings(final boolean changed) {
        getPreferences().edit().putBoolean(KEY_CHANGE_DEFAULT_SETTINGS, changed).apply();
    }

    /**
     * Writes the default notification settings: notifications and vibration on, the system's
     * notification sound.
     */
    public static void setDefaultSettings() {
        // All three values go in one edit, so they are applied together; the
        // change-default-settings flag is not touched here.
        getPreferences().edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, true)
                .putBoolean(KEY_VIBRATION_ENABLED, true)
                .putString(KEY_RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                .apply();
    }

    public static boolean shouldShowMIUIAutostartDialog(final Context context) {
        // True until set, so the autostart dialog shows by default.
        return getPreferences(context).getBoolean(KEY_SHOW_MIUI_AUTOSTART_DIALOG, true);
    }

    public static void setShowMIUIAutostartDialog(final Context context, final boolean show) {
        getPreferences(context).edit().putBoolean(KEY_SHOW_MIUI_AUTOSTART_DIALOG, show).apply();
    }

    public static boolean shouldShowMIUIPopupDialog(final Context context) {
        // Unlike the autostart flag, this one defaults to false.
        return getPreferences(context).getBoolean(KEY_SHOW_MIUI_POPUP_DIALOG, false);
    }

    public static void setShowMIUIPopupDialog(final Context context, final boolean show) {
        getPreferences(context).edit().putBoolean(KEY_SHOW_MIUI_POPUP_DIALOG, show).apply();
    }

    public static boolean isNeedShowLogInPrompt() {
        return getPreferences().getBoolean(KEY_SHOW_LOG_IN_PROMPT, true);
    }

    public static void setNeedShowLogInPrompt(final boolean show) {
        getPreferences().edit().putBoolean(KEY_SHOW_LOG_IN_PROMPT, show).apply();
    }

    public static boolean shouldShowDefaultMessengerDialog() {
        return getPreferences().getBoolean(KEY_SHOW_DEFAULT_MESSENGER_DIALOG, true);
    }

    public static void setShowDefaultMessengerDialog(final boolean show) {
        getPreferences().edit().putBoolean(KEY_SHOW_DEFAULT_MESSENGER_DIALOG, show).apply();
    }

    public static boolean isNotificationEnabled() {
        // The default matches setDefaultSettings, so notifications count as on before any setting
        // is written.
        return getPreferences().getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * The notification sound; null when the user chose silence.
     */
    public static Uri getRingtone() {
        // With no stored value, the system's default notification sound is returned. A stored
        // empty string gives null.
        final String ringtone = getPreferences().getString(KEY_RINGTONE,
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        return ringtone == null || ringtone.isEmpty() ? null : Uri.parse(ringtone);
    }

    public static boolean isVibrationEnabled() {
        return getPreferences().getBoolean(KEY_VIBRATION_ENABLED, true);
    }
}

/*
 * Wraps the Crashlytics crash reporter. init builds a Crashlytics core that can be switched off
 * and registers it with Fabric. The other methods forward exceptions and log lines to Crashlytics,
 * and the logD/logE/logW/logI helpers only choose an android.util.Log priority before calling log.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

/**
 * Utility class for Fabric routines.
 */
public class CrashReportingUtil {

    public static void init(Context context, boolean disableCrashlytics) {
        // The flag is passed straight through, so true yields a core built in its disabled state
        // rather than skipping setup.
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(disableCrashlytics)
                .build();

        // Registration has to happen before the logging methods below are used, because they reach
        // Crashlytics only through its static calls.
        Fabric.with(context, new Crashlytics.Builder().core(crashlyticsCore).build());
    }

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    public static void logD(String tag, String message) {
        CrashReportingUtil.log(Log.DEBUG, tag, message);
    }

    public static void logE(String tag, String message) {
        CrashReportingUtil.log(Log.ERROR, tag, message);
    }

    public static void logW(String tag, String message) {
        CrashReportingUtil.log(Log.WARN, tag, message);
    }

    public static void logI(String tag, String message) {
        CrashReportingUtil.log(Log.INFO, tag, message);
    }

    public static void log(int priority, String tag, String message) {
        Crashlytics.log(priority, tag, message);
    }

    public static void log(String message) {
        Crashlytics.log(message);
    }
}

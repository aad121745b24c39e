/*
 * Forwards each tag and message unchanged to android.util.Log at the matching level, with
 * overloads of w and e that also log a throwable. No filtering or formatting happens here.
 */
package com.brabetia.spamhound.util;

import android.util.Log;

/**
 * Logging helpers over android.util.Log.
 */
public class LogUtil {

    public static void d(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void w(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void w(final String tag, final String message, final Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

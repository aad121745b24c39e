/*
 * Static UI helpers: toasts that may be posted from any thread, screen geometry, the status bar
 * colour, and whether the app can act on messages now.
 */
package com.brabetia.spamhound.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.support.annotation.ColorInt;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.brabetia.spamhound.Factory;

public class UiUtils {

    /**
     * A Handler on the main looper, created at class load. Posting through it lets the toast
     * methods be called from any thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(@StringRes int messageId) {
        final Context context = Factory.get().getApplicationContext();
        showToast(context.getString(messageId), Gravity.NO_GRAVITY);
    }

    public static void showToast(@PluralsRes int pluralsId, int count) {
        final Context context = Factory.get().getApplicationContext();
        // count is passed twice: once to pick the plural form and once as the format argument, so
        // 3 fills a pattern such as "%d messages" as "3 messages".
        showToast(context.getResources().getQuantityString(pluralsId, count, count), Gravity.NO_GRAVITY);
    }

    public static void showToastAtBottom(@StringRes int messageId) {
        final Context context = Factory.get().getApplicationContext();
        // Bottom centre, with zero x and y offsets.
        showToast(context.getString(messageId), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static void showToast(final String message, final int gravity) {
        // The toast is posted even when the caller is already on the main thread, so it shows
        // after the current main-thread work ends, not during the call.
        sMainHandler.post(() -> {
            Toast toast = Toast.makeText(Factory.get().getApplicationContext(), message, Toast.LENGTH_LONG);
            // NO_GRAVITY keeps the toast's own default position.
            if (gravity != Gravity.NO_GRAVITY) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        });
    }

    public static Rect getMeasuredBoundsOnScreen(final View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Uses the measured size and the on-screen top-left corner, so the view must have been
        // measured: a view at (10, 200) measuring 100x50 gives Rect(10, 200, 110, 250).
        return new Rect(location[0], location[1],
                location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }

    public static boolean isLandscapeMode() {
        return Factory.get().getApplicationContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setStatusBarColor(final Activity activity, @ColorInt final int color) {
        // Does nothing for a null activity or before Lollipop, where Window.setStatusBarColor does
        // not exist.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * The app can send and change messages only as the default SMS app.
     */
    public static boolean isReadyForAction() {
        final Context context = Factory.get().getApplicationContext();
        // When no default SMS app is set, getDefaultSmsPackage returns null and equals gives
        // false.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}

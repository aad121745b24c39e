/*
 * Helpers that query the system accessibility service and send spoken-feedback events on behalf of
 * a view. Both methods look up the AccessibilityManager through a Context. The announce method can
 * take a manager from the caller to skip that lookup. It returns before building any event when
 * accessibility is off.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtil {

    /**
     * Reads the touch exploration state from the system service on each call; nothing is cached.
     */
    public static boolean isTouchExplorationEnabled(Context ctx) {
        AccessibilityManager manager =
                (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager.isTouchExplorationEnabled();
    }

    /**
     * Sends an accessibility event carrying the given text, if accessibility is enabled.
     * Uses an announcement event where available and a focus event otherwise.
     */
    public static void announceForAccessibilityCompat(
            View host,
            @Nullable AccessibilityManager accessibilityManager,
            CharSequence text) {
        // The application context is used both for the service lookup and for the package name set
        // on the event.
        Context ctx = host.getContext().getApplicationContext();
        if (accessibilityManager == null) {
            accessibilityManager =
                    (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        // Checked before an event is obtained, so a disabled service costs no event allocation.
        if (!accessibilityManager.isEnabled()) {
            return;
        }
        AccessibilityEvent event;
        // When OsUtil.isAtLeastJB is false, a view-focused event is used instead, and it still
        // carries the text in its text list.
        if (OsUtil.isAtLeastJB()) {
            event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        } else {
            event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
        event.getText().add(text);
        // The compat record wraps this same event, so setting its source below marks host as the
        // origin of the event that is sent.
        AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        event.setEnabled(host.isEnabled());
        event.setClassName(host.getClass().getName());
        event.setPackageName(ctx.getPackageName());
        record.setSource(host);
        accessibilityManager.sendAccessibilityEvent(event);
    }

}

package com.brabetia.spamhound.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.support.v4.content.ContextCompat;

import com.brabetia.spamhound.Factory;

/**
 * Android version and permission checks.
 */
public class OsUtil {

    /**
     * The permissions the app needs to work as the SMS app; the same set the tutorial asks for.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };

    public static boolean isAtLeastJB() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastL_MR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasPermission(final String permission) {
        return ContextCompat.checkSelfPermission(Factory.get().getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRequiredPermissions() {
        for (final String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every result is granted; an empty result (a cancelled request) is not.
     */
    public static boolean isAllGranted(final int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the app runs for a user other than the device owner.
     */
    public static boolean isSecondaryUser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final UserManager userManager = (UserManager) Factory.get().getApplicationContext()
                    .getSystemService(Context.USER_SERVICE);
            return userManager != null && !userManager.isSystemUser();
        }
        return false;
    }
}

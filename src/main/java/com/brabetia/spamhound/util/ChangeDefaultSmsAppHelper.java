package com.brabetia.spamhound.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brabetia.spamhound.R;

/**
 * Tells the user why an action can't run yet (not the default SMS app, no SMS permission, no SIM)
 * and, for the default SMS app, offers the system dialog and re-runs the action once it is granted.
 */
public class ChangeDefaultSmsAppHelper {
    // The same request code the rest of the app uses for the default SMS app dialog.
    private static final int REQUEST_SET_DEFAULT_SMS_APP = 1002;

    private Activity mActivity;
    private Runnable mRunAfterMadeDefault;

    public void warnOfMissingActionConditions(final boolean sendingMessage,
                                              final Runnable actionToRetryAfterResolution,
                                              final View composeView,
                                              final View rootView,
                                              final Activity activity,
                                              final Fragment fragment) {
        if (activity == null) {
            return;
        }
        mActivity = activity;
        final View anchor = composeView != null && composeView.getVisibility() == View.VISIBLE
                ? composeView : rootView;
        if (!isDefaultSmsApp()) {
            mRunAfterMadeDefault = actionToRetryAfterResolution;
            Snackbar.make(anchor, sendingMessage ? R.string.convui_requires_default_sms_app_to_send
                    : R.string.convui_requires_default_sms_app, Snackbar.LENGTH_LONG)
                    .setAction(R.string.convui_change_default_sms_app, v -> {
                        final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, REQUEST_SET_DEFAULT_SMS_APP);
                        } else {
                            activity.startActivityForResult(intent, REQUEST_SET_DEFAULT_SMS_APP);
                        }
                    })
                    .show();
        } else if (!OsUtil.hasPermission(Manifest.permission.SEND_SMS)
                || !OsUtil.hasPermission(Manifest.permission.READ_SMS)) {
            Snackbar.make(anchor, R.string.convui_missing_sms_permission, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(anchor, R.string.convui_no_sim_for_sms, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the result belongs to the default SMS app request; the pending action runs
     * if the app became the default.
     */
    public boolean handleChangeDefaultSmsResult(final int requestCode, final int resultCode,
                                                final Runnable doIfMadeDefault) {
        if (requestCode != REQUEST_SET_DEFAULT_SMS_APP) {
            return false;
        }
        final Runnable toRun = doIfMadeDefault != null ? doIfMadeDefault : mRunAfterMadeDefault;
        mRunAfterMadeDefault = null;
        if ((resultCode == Activity.RESULT_OK || isDefaultSmsApp()) && toRun != null) {
            toRun.run();
        }
        return true;
    }

    private boolean isDefaultSmsApp() {
        return mActivity != null && mActivity.getPackageName().equals(
                Telephony.Sms.getDefaultSmsPackage(mActivity));
    }
}

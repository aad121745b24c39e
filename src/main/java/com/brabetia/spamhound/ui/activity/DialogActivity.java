/*
 * Shows a WarningDialogFragment picked by the int extra under TYPE (default 0) and handles the
 * actions that dialog can lead to. One opens the system prompt to make this app the default SMS
 * app; the other opens a permission editor screen. Checking the tag before showing prevents a
 * second dialog when the fragment manager has already restored one. onResume opens the permission
 * editor whenever the stored preference asks for it, clearing the preference first so it runs only
 * once.
 */
package com.brabetia.spamhound.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brabetia.spamhound.ui.fragments.WarningDialogFragment;
import com.brabetia.spamhound.util.SharedPreferencesHelper;

public class DialogActivity extends AppCompatActivity {

    public static final String TYPE = "type";
    public static final int DEFAULT_DIALOG = 0;
    public static final int MIUI_PERMISSIONS = 1;
    public static final int MIUI_PERMISSIONS_REQUEST = 1010;
    public static final String TAG = "DialogActivity";


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any type other than DEFAULT_DIALOG or MIUI_PERMISSIONS shows no dialog at all.
        if (getIntent().getIntExtra(TYPE, DEFAULT_DIALOG) == DEFAULT_DIALOG) {
            showDefaultMessenserWarn();
        }

        if (getIntent().getIntExtra(TYPE, DEFAULT_DIALOG) == MIUI_PERMISSIONS) {
            showMIUIDialog();
        }

    }

    private void showDefaultMessenserWarn() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("WarningDialogFragment");
        if (prev == null) {
            DialogFragment fragment = WarningDialogFragment.newInstance(DEFAULT_DIALOG);
            fragment.show(getSupportFragmentManager(), "WarningDialogFragment");
        }
    }

    private void showMIUIDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("WarningDialogFragment");
        if (prev == null) {
            DialogFragment fragment = WarningDialogFragment.newInstance(MIUI_PERMISSIONS);
            fragment.show(getSupportFragmentManager(), "WarningDialogFragment");
        }
    }

    private void getMIUIPopUpPermission() {
        // Cleared before the launch attempt, so a failed launch is not retried on the next resume.
        // finish runs only if startActivity returned normally.
        SharedPreferencesHelper.setShowMIUIPopupDialog(this, false);
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to launch PopUp Screen ", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch PopUp Screen ", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SharedPreferencesHelper.shouldShowMIUIPopupDialog(this)) {
            getMIUIPopUpPermission();
        }
    }

    public void getDefaultAppDialog() {
        Intent intent =
                new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        // 1002 is the request code checked in onActivityResult; the result code is ignored there,
        // so the activity closes whether or not the user accepted.
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1002) {
            close();
        }
    }
    public void close() {
        // On Lollipop and later, the task is also removed from recents; older releases only finish
        // the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}

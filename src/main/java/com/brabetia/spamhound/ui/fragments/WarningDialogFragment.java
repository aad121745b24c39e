/*
 * Shows one of two non-cancelable warning dialogs, chosen by the int type stored in the fragment
 * arguments. Type 0 asks the user to make the app the default SMS app, and type 1 asks them to
 * allow autostart in a system settings screen. The host is expected to be a DialogActivity; the
 * dialogs call its close on Back or refusal and its getDefaultAppDialog to request the default
 * role.
 */
package com.brabetia.spamhound.ui.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.activity.DialogActivity;
import com.brabetia.spamhound.util.SharedPreferencesHelper;

import java.util.Objects;

public class WarningDialogFragment extends DialogFragment {
    public static final String TAG = "WarningDialogFragment";

    /**
     * Read from the arguments in onCreate; it is 0 when there are no arguments.
     */
    private int mType;

    public static WarningDialogFragment newInstance(int type) {
        WarningDialogFragment warningDialogFragment = new WarningDialogFragment();

        Bundle bundle = new Bundle();
        // The type goes in the arguments so it survives recreation of the fragment.
        bundle.putInt("type", type);
        warningDialogFragment.setArguments(bundle);

        return warningDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mType = getArguments() != null ? getArguments().getInt("type") : 0;
    }

    @NonNull
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // Only the default and MIUI types build a dialog; any other value is just logged.
        switch (mType) {
            case DialogActivity.DEFAULT_DIALOG:
                dialog = showDefaultDialog();
                break;
            case DialogActivity.MIUI_PERMISSIONS:
                dialog = showMIUIDialog();
                break;
            default:
                Log.d(TAG, "Wrong type of dialog");
                break;
        }
        return dialog;
    }

    public Dialog showMIUIDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.miui_settings_autostart_dialog_title));
        builder.setMessage(getString(R.string.miui_settings_autostart_dialog_description));

        // OK saves the prompt flags, tries to open the autostart screen, then dismisses this
        // dialog.
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            getAutostartPermission();
            dismiss();
        });

        // Back closes the hosting activity, not just the dialog, and consumes the key.
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeDialogActivity();
                return true;
            }
            return false;
        });

        Dialog dialog = builder.create();
        // With cancelling and outside touches off, only the button or the Back listener ends the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private Dialog showDefaultDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()),
                R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.set_default));

        builder.setPositiveButton(getString(R.string.pos_answer), (dialog, which) -> {
                    // Requests the default role only when the app is not already the default SMS
                    // package and the host is a DialogActivity; otherwise the button just
                    // dismisses the dialog.
                    if (!getActivity().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getContext())) &&
                            getActivity() instanceof DialogActivity) {
                        ((DialogActivity) getActivity()).getDefaultAppDialog();
                    }
                }
        );

        builder.setNegativeButton(getString(R.string.neg_answer), (dialog, which) -> {
                    // Refusing saves a flag to stop the default-messenger prompt, then closes the
                    // host activity.
                    SharedPreferencesHelper.setShowDefaultMessengerDialog(false);
                    dialog.dismiss();
                    closeDialogActivity();
                }
        );

        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Log.d(TAG, "KEYCODE_BACK");
                dialog.cancel();
                closeDialogActivity();
                return true;
            }
            return false;
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void getAutostartPermission() {
        // The flags are written before the launch attempt, so the autostart prompt is turned off
        // and the popup prompt on even if the screen fails to open.
        SharedPreferencesHelper.setShowMIUIAutostartDialog(getActivity(), false);
        SharedPreferencesHelper.setShowMIUIPopupDialog(getActivity(), true);

        try {
            Intent intent = new Intent();
            // Targets an explicit component. Where it is missing, startActivity throws
            // ActivityNotFoundException, which is caught and logged, as is any other exception.
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to launch AutoStart Screen ", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch AutoStart Screen ", e);
        }
    }

    private void closeDialogActivity() {
        // Does nothing unless the fragment is attached to a DialogActivity.
        if (getActivity() != null && getActivity() instanceof DialogActivity) {
            ((DialogActivity) getActivity()).close();
        }
    }
}

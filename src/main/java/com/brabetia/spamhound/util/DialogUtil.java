/*
 * Shows an AlertDialog through a chain of overloads that all end in the eight-argument String
 * version. The resource-id variants turn each id into a string, with 0 meaning absent, which
 * becomes null. The shorter variants fill in defaults: no buttons and cancelable. The final method
 * leaves out any message or button whose text is null or empty, and wires each button to its
 * optional Runnable.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class DialogUtil {
    public static void showDialog(
            @NonNull Context context,
            @StringRes int title,
            @StringRes int message
    ) {
        // A message id of 0 is never looked up; it becomes null, and the final overload then shows
        // no message.
        showDialog(
                context,
                context.getString(title),
                (message != 0) ? context.getString(message) : null
        );
    }

    public static void showDialog(
            @NonNull Context context,
            String title,
            @Nullable String message
    ) {
        // With no button labels, the dialog shows only title and message and stays cancelable, so
        // it can still be dismissed with back.
        showDialog(context, title, message, null, null, null, null, true);
    }

    public static void showDialog(
            @NonNull Context context,
            @StringRes int title,
            @StringRes int message,
            @StringRes int positiveButton,
            @Nullable Runnable positiveAction
    ) {
        // Any id of 0, for the message or the button label, maps to null, and a null label means
        // no positive button is added.
        showDialog(context,
                context.getString(title),
                (message != 0) ? context.getString(message) : null,
                (positiveButton != 0) ? context.getString(positiveButton) : null,
                positiveAction
        );
    }

    public static void showDialog(
            @NonNull Context context,
            String title,
            @Nullable String message,
            @Nullable String positiveButton,
            @Nullable Runnable positiveAction
    ) {
        // Defaults to no negative button and a cancelable dialog.
        showDialog(context,
                title,
                message,
                positiveButton,
                positiveAction,
                null,
                null,
                true
        );
    }

    public static void showDialog(
            @NonNull Context context,
            @StringRes int title,
            @StringRes int message,
            @StringRes int positiveButton,
            @Nullable Runnable positiveAction,
            @StringRes int negativeButton,
            @Nullable Runnable negativeAction,
            boolean cancelable
    ) {
        // Every optional text id of 0 becomes null, while the title id is always resolved.
        showDialog(context,
                context.getString(title),
                (message != 0) ? context.getString(message) : null,
                (positiveButton != 0) ? context.getString(positiveButton) : null,
                positiveAction,
                (negativeButton != 0) ? context.getString(negativeButton) : null,
                negativeAction,
                cancelable
        );
    }

    public static void showDialog(
            @NonNull Context context,
            String title,
            @Nullable String message,
            @Nullable String positiveButton,
            @Nullable Runnable positiveAction,
            @Nullable String negativeButton,
            @Nullable Runnable negativeAction,
            boolean cancelable
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        // TextUtils.isEmpty treats null and "" alike, so both leave the message out.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(positiveButton)) {
            // A button appears only when it has a label. A null action still gives a working
            // button, which simply closes the dialog without running anything.
            builder.setPositiveButton(positiveButton, (d, which) -> {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            });
        }
        if (!TextUtils.isEmpty(negativeButton)) {
            builder.setNegativeButton(negativeButton, (d, which) -> {
                if (negativeAction != null) {
                    negativeAction.run();
                }
            });
        }
        builder.setCancelable(cancelable);
        // show() both builds and displays the dialog; nothing is returned, so callers cannot
        // dismiss it later themselves.
        builder.show();
    }
}

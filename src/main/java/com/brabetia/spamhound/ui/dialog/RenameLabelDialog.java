/*
 * Renames a label from its folder screen. The name is normalised like in the label manager; an
 * empty name or the name of another label is refused with a toast and the dialog stays open.
 */
package com.brabetia.spamhound.ui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.RenameLabelAction;
import com.brabetia.spamhound.util.TextUtil;
import com.brabetia.spamhound.util.UiUtils;

import io.reactivex.disposables.CompositeDisposable;

public class RenameLabelDialog {

    public interface OnLabelRenamedListener {
        void onLabelRenamed(String newName);
    }

    private final Context mContext;
    private final String mLabelId;
    private final String mLabelName;
    private final OnLabelRenamedListener mListener;
    private final CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Private, so dialogs are made only through Builder, which shows them right away.
     */
    private RenameLabelDialog(Context context, String labelId, String labelName, OnLabelRenamedListener listener) {
        mContext = context;
        mLabelId = labelId;
        mLabelName = labelName;
        mListener = listener;
    }

    private void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.mainui_dialog_rename_label, null);
        EditText editText = view.findViewById(R.id.mainui_rename_label_text);
        editText.setText(mLabelName);
        // Puts the cursor after the existing name, ready for editing.
        editText.setSelection(editText.getText().length());
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.mainui_rename_label)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(d -> mDisposable.clear())
                .show();
        // Set after show so a refused name keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                tryToRename(dialog, TextUtil.normalizeSingleLine(editText.getText().toString())));
    }

    /**
     * Takes the already normalised name; an empty result is refused here before any lookup.
     */
    private void tryToRename(AlertDialog dialog, String newName) {
        if (TextUtils.isEmpty(newName)) {
            UiUtils.showToast(R.string.label_is_null_toast);
            return;
        }
        // The count is looked up by name, and the dialog stays open until it answers. On error the
        // trace is printed and nothing changes.
        mDisposable.add(Factory.get().getLabelsProvider().getLabelsCountByName(newName)
                .subscribe(count -> {
                    // Keeping the current name passes even though that name exists. Example: label
                    // "Work" saved as "Work" gives a count of 1 but equals mLabelName, so it
                    // renames; saving as "Home" when "Home" exists is refused. equals is
                    // case-sensitive, so "work" is compared as a different name.
                    if (count > 0 && !newName.equals(mLabelName)) {
                        UiUtils.showToast(R.string.label_is_exists_toast);
                    } else {
                        // The listener is told only after renameLabel is called and before the
                        // dialog closes.
                        RenameLabelAction.renameLabel(mLabelId, newName);
                        if (mListener != null) {
                            mListener.onLabelRenamed(newName);
                        }
                        // Closing here runs the dismiss listener, which clears mDisposable,
                        // including this subscription.
                        dialog.dismiss();
                    }
                }, Throwable::printStackTrace));
    }

    /**
     * Fields left unset stay null; a null listener is skipped on rename.
     */
    public static class Builder {
        private final Context mContext;
        private String mLabelId;
        private String mLabelName;
        private OnLabelRenamedListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder withId(String labelId) {
            mLabelId = labelId;
            return this;
        }

        public Builder withName(String labelName) {
            mLabelName = labelName;
            return this;
        }

        public Builder withListener(OnLabelRenamedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Shows the dialog.
         */
        public RenameLabelDialog build() {
            // Each build makes and shows a new dialog, so calling it twice shows two.
            RenameLabelDialog dialog = new RenameLabelDialog(mContext, mLabelId, mLabelName, mListener);
            dialog.show();
            return dialog;
        }
    }
}

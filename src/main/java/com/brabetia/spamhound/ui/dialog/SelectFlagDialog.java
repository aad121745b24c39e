/*
 * Picks one flag, or none, for one or several conversations. For a single conversation its
 * current flag starts checked; confirming with none checked clears the flag (flag id 0).
 */
package com.brabetia.spamhound.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.widget.CheckBox;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.action.AddFlagToConversationsAction;
import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;

import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Each position in the list is the FlagEnum constant at that index in mFlags, and at most one
 * position can be checked at a time.
 */
public class SelectFlagDialog extends BaseSelectDialog {

    /**
     * Read once per dialog. The item text, colour, id and the confirmed flag all index into this
     * same array, so positions stay consistent.
     */
    private final FlagEnum[] mFlags = FlagEnum.values();
    /**
     * Position of the checked flag, -1 for none.
     */
    private int mSelectedPosition = -1;

    private SelectFlagDialog(Context context, ArrayList<String> conversationIds,
                             DialogInterface.OnDismissListener dismissListener) {
        super(context, conversationIds, dismissListener);
    }

    /**
     * With zero or several conversations the dialog opens at once with nothing checked. With
     * exactly one, the flag_id column is queried on an io thread, and show() runs on the main
     * thread only after mSelectedPosition is set. If the query throws, the error is printed and
     * the dialog is not shown.
     */
    private void load() {
        if (mConversationIds.size() != 1) {
            show();
            return;
        }
        mDisposable.add(Single.fromCallable(() -> {
            try (Cursor cursor = mContext.getContentResolver().query(
                    MessagingContentProvider.buildConversationUri(mConversationIds.get(0)),
                    new String[]{"flag_id"}, null, null, null)) {
                // A null cursor or an empty result counts as flag id 0, the same value onConfirm
                // writes when nothing is checked.
                return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flagId -> {
                    // There is no break, so if two flags shared an id the later one would win.
                    // When no flag matches, the position stays -1.
                    for (int i = 0; i < mFlags.length; i++) {
                        if (mFlags[i].getFlagId() == flagId) {
                            mSelectedPosition = i;
                        }
                    }
                    show();
                }, Throwable::printStackTrace));
    }

    @Override
    public int getType() {
        // This dialog reports type 1; SelectLabelDialog reports 0.
        return 1;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.item_dialog_flag;
    }

    @Override
    public String getItemString(int position) {
        return mContext.getString(mFlags[position].getNameRes());
    }

    @Override
    public void onItemClick(CheckBox check, int position) {
        // Clicking the checked row unchecks it (back to -1); clicking another row moves the single
        // check. For example: 2 is checked, a click on 5 gives 5, and a second click on 5 gives
        // -1. The whole list is redrawn because the previously checked row must lose its check
        // too.
        mSelectedPosition = mSelectedPosition == position ? -1 : position;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isItemSelected(int position) {
        return position == mSelectedPosition;
    }

    @Override
    public int getFlagColors(int position) {
        return ContextCompat.getColor(mContext, mFlags[position].getColorRes());
    }

    @Override
    public Object getItemId(int position) {
        // The flag id is returned boxed as an Integer, whereas the label dialog returns String
        // ids.
        return mFlags[position].getFlagId();
    }

    @Override
    public int getItemNumbers() {
        return mFlags.length;
    }

    @Override
    protected int getTitle() {
        return R.string.mainui_select_flag;
    }

    @Override
    protected void onConfirm() {
        // A position of -1 maps to flag id 0. The same id is applied to every conversation in the
        // list.
        AddFlagToConversationsAction.addFlagToConversations(mConversationIds,
                mSelectedPosition < 0 ? 0 : mFlags[mSelectedPosition].getFlagId());
    }

    /**
     * withConversations must be called before build, because load reads the size of the list.
     */
    public static class Builder {
        private final Context mContext;
        private ArrayList<String> mConversationIds;
        private DialogInterface.OnDismissListener mDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder withDismissListener(DialogInterface.OnDismissListener dismissListener) {
            mDismissListener = dismissListener;
            return this;
        }

        public Builder withConversations(ArrayList<String> conversationIds) {
            mConversationIds = conversationIds;
            return this;
        }

        /**
         * Reads the current flag and shows the dialog.
         */
        public SelectFlagDialog build() {
            SelectFlagDialog dialog = new SelectFlagDialog(mContext, mConversationIds, mDismissListener);
            // For a single conversation the returned dialog is not visible yet, since show() waits
            // for the flag query.
            dialog.load();
            return dialog;
        }
    }
}

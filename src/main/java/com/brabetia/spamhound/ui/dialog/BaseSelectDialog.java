/*
 * Base of the dialogs that pick labels or a flag for a list of conversations. The subclass loads
 * its items and then calls show(), which lists them through DialogAdapter with OK and Cancel; OK
 * calls onConfirm, and any close calls the dismiss listener.
 */
package com.brabetia.spamhound.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.adapter.DialogAdapter;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseSelectDialog {

    protected final Context mContext;
    /**
     * Subclasses can iterate these ids without a null check, since a null argument is replaced by
     * an empty list.
     */
    protected final ArrayList<String> mConversationIds;
    private final DialogInterface.OnDismissListener mDismissListener;
    /**
     * Subclass subscriptions go here; dismissing the dialog clears them, so pending loads stop
     * once the dialog is gone.
     */
    protected final CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Set by createBuilder, so this field and mDialog stay null until show runs.
     */
    protected DialogAdapter mAdapter;
    protected AlertDialog mDialog;

    protected BaseSelectDialog(Context context, ArrayList<String> conversationIds,
                               DialogInterface.OnDismissListener dismissListener) {
        mContext = context;
        mConversationIds = conversationIds == null ? new ArrayList<>() : conversationIds;
        mDismissListener = dismissListener;
    }

    /**
     * 0 lists labels, 1 lists flags.
     */
    public abstract int getType();

    @LayoutRes
    public abstract int getItemLayoutId();

    public abstract String getItemString(int position);

    public abstract void onItemClick(CheckBox check, int position);

    public abstract boolean isItemSelected(int position);

    public abstract Object getItemId(int position);

    public abstract int getItemNumbers();

    /**
     * Default for lists without colours; 0 is a fully transparent color int.
     */
    @ColorInt
    public int getFlagColors(int position) {
        return 0;
    }

    @StringRes
    protected abstract int getTitle();

    protected abstract void onConfirm();

    protected AlertDialog.Builder createBuilder() {
        RecyclerView recyclerView = new RecyclerView(mContext);
        recyclerView.setId(R.id.mainui_dialog_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is given this dialog, through which it can reach the abstract item methods
        // above.
        mAdapter = new DialogAdapter(this);
        recyclerView.setAdapter(mAdapter);
        return new AlertDialog.Builder(mContext)
                .setTitle(getTitle())
                .setView(recyclerView)
                .setPositiveButton(R.string.ok, (dialog, which) -> onConfirm())
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    // clear disposes the current subscriptions but keeps the composite usable,
                    // unlike dispose.
                    mDisposable.clear();
                    if (mDismissListener != null) {
                        mDismissListener.onDismiss(dialog);
                    }
                });
    }

    protected void show() {
        // Subclasses can override createBuilder to change the builder before it is shown here.
        mDialog = createBuilder().show();
    }
}

/*
 * Picks the labels of one or several conversations. For a single conversation its current labels
 * start checked, and confirming with none checked clears them. With no labels at all the dialog
 * offers the label manager instead.
 */
package com.brabetia.spamhound.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.ChangeConversationLabelsAction;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.ui.activity.EditLabelActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The selection is kept as a set of label ids rather than positions, so it does not depend on the
 * order in which the labels arrive.
 */
public class SelectLabelDialog extends BaseSelectDialog {

    /**
     * Stays empty until load delivers, so before then the list has zero rows.
     */
    private List<LabelEntity> mLabels = new ArrayList<>();
    /**
     * Filled on an io thread in load, then changed only by clicks on the main thread.
     */
    private final Set<String> mSelectedLabelIds = new HashSet<>();

    private SelectLabelDialog(Context context, ArrayList<String> conversationIds,
                              DialogInterface.OnDismissListener dismissListener) {
        super(context, conversationIds, dismissListener);
    }

    /**
     * Only the first emission of the labels stream is used; a stream that ends with none gives an
     * error that is only printed. For exactly one conversation, its current labels are read
     * synchronously on the io thread before the list reaches the main thread.
     */
    private void load() {
        mDisposable.add(Factory.get().getLabelsProvider().getLabels().firstOrError()
                .observeOn(Schedulers.io())
                .map(labels -> {
                    // With several conversations nothing starts checked.
                    if (mConversationIds.size() == 1) {
                        for (LabelEntity label : Factory.get().getConversationLabelsProvider()
                                .getLabelsForConversationSync(mConversationIds.get(0))) {
                            // Ids of labels that are not in the loaded list can land in the set;
                            // onConfirm drops them by walking mLabels.
                            mSelectedLabelIds.add(label.getId());
                        }
                    }
                    return labels;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(labels -> {
                    mLabels = labels;
                    if (labels.isEmpty()) {
                        // With no labels, a dialog with a message and no list view is shown
                        // instead, and its only button opens the label editor. It replaces
                        // mDialog.
                        mDialog = createBuilder()
                                .setMessage(R.string.mainui_no_labels)
                                .setView(null)
                                .setPositiveButton(R.string.mainui_manage_labels, (dialog, which) ->
                                        mContext.startActivity(EditLabelActivity.getIntentFor(mContext, true)))
                                .show();
                    } else {
                        show();
                    }
                }, Throwable::printStackTrace));
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.item_dialog_label;
    }

    @Override
    public String getItemString(int position) {
        return mLabels.get(position).getLabelName();
    }

    @Override
    public void onItemClick(CheckBox check, int position) {
        String labelId = mLabels.get(position).getId();
        // Toggle: remove returns false when the id was absent, and then the id is added.
        if (!mSelectedLabelIds.remove(labelId)) {
            mSelectedLabelIds.add(labelId);
        }
        // Only the clicked checkbox is updated, because no other row changes, unlike the
        // single-choice flag dialog.
        check.setChecked(mSelectedLabelIds.contains(labelId));
    }

    @Override
    public boolean isItemSelected(int position) {
        return mSelectedLabelIds.contains(mLabels.get(position).getId());
    }

    @Override
    public Object getItemId(int position) {
        // Label ids are Strings.
        return mLabels.get(position).getId();
    }

    @Override
    public int getItemNumbers() {
        return mLabels.size();
    }

    @Override
    protected int getTitle() {
        return R.string.mainui_select_labels;
    }

    @Override
    protected void onConfirm() {
        // mLabels is walked rather than the set, so ids go out in list order and only for listed
        // labels. For example, labels A, B, C with B and C checked plus a stale id X give [B, C].
        // An empty list is sent as well.
        List<String> labelIds = new ArrayList<>();
        for (LabelEntity label : mLabels) {
            if (mSelectedLabelIds.contains(label.getId())) {
                labelIds.add(label.getId());
            }
        }
        ChangeConversationLabelsAction.addLabelsToConversations(mConversationIds, labelIds);
    }

    /**
     * withConversations must be called before build, because load reads the list.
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
         * Loads the labels and shows the dialog.
         */
        public SelectLabelDialog build() {
            SelectLabelDialog dialog = new SelectLabelDialog(mContext, mConversationIds, mDismissListener);
            // The dialog appears only after the labels have loaded.
            dialog.load();
            return dialog;
        }
    }
}

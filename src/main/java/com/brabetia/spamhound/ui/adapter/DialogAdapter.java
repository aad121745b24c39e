/*
 * Shows the items of a BaseSelectDialog as a checkable list. The dialog supplies the item count,
 * text, ids, selection state and row layout. Its type decides whether rows are plain label rows or
 * flag rows with a tinted icon. A row click goes back to the dialog with the row's check box and
 * position, so toggling selection is the dialog's job; the adapter only reflects isItemSelected
 * when binding. Create and bind both switch on the type and cast the holder, so a type change
 * between the two would make the cast fail.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.dialog.BaseSelectDialog;
import com.brabetia.spamhound.util.rv.BindingViewHolder;

import java.util.Objects;

public class DialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final BaseSelectDialog mDialog;


    public DialogAdapter(BaseSelectDialog dialog) {
        mDialog = dialog;
        // Stable ids come from getItemId below.
        setHasStableIds(true);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 0 - label list, 1 - flag list
        switch (mDialog.getType()) {
            case 0: return new LabelViewHolder(mDialog.getItemLayoutId(), parent);
            case 1: return new FlagViewHolder(mDialog.getItemLayoutId(), parent);
            // A type other than 0 or 1 fails when the first row is created, so onBindViewHolder,
            // which has no default branch, never sees it.
            default: throw new IllegalStateException("Dialog with unknown viewholder type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        switch (mDialog.getType()) {
            case 0:
                final LabelViewHolder holder = (LabelViewHolder) viewHolder;
                holder.mText.setText(mDialog.getItemString(position));
                // The click reads getAdapterPosition when it happens rather than capturing
                // position, so it stays correct after items shift.
                holder.itemView.setOnClickListener(v -> mDialog.onItemClick(holder.mCheck, holder.getAdapterPosition()));
                holder.mCheck.setChecked(mDialog.isItemSelected(viewHolder.getAdapterPosition()));
                break;
            case 1:
                final FlagViewHolder flagViewHolder = (FlagViewHolder) viewHolder;
                flagViewHolder.mText.setText(mDialog.getItemString(position));
                flagViewHolder.itemView.setOnClickListener(v -> mDialog.onItemClick(flagViewHolder.mCheck, flagViewHolder.getAdapterPosition()));
                // The value from getFlagColors for this position is applied as a color filter to
                // the flag icon.
                flagViewHolder.mImageViewIcon.setColorFilter(mDialog.getFlagColors(position));
                flagViewHolder.mCheck.setChecked(mDialog.isItemSelected(viewHolder.getAdapterPosition()));
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Objects.hashCode turns the dialog's id object into an int that widens to a long; a null
        // id gives 0, and ids with equal hash codes get the same item id.
        return Objects.hashCode(mDialog.getItemId(position));
    }

    @Override
    public int getItemCount() {
        return mDialog.getItemNumbers();
    }

    public static class LabelViewHolder extends BindingViewHolder {

        @BindView(R.id.text_view) TextView mText;
        @BindView(R.id.check_box) CheckBox mCheck;

        LabelViewHolder(int itemLayoutId, ViewGroup parent) {
            super(itemLayoutId, parent);
        }
    }

    public static class FlagViewHolder  extends BindingViewHolder {

        @BindView(R.id.text_view) TextView mText;
        @BindView(R.id.check_box) CheckBox mCheck;
        @BindView(R.id.flag_icon) ImageView mImageViewIcon;

        FlagViewHolder(int itemLayoutId, ViewGroup parent) {
            super(itemLayoutId, parent);
        }
    }
}

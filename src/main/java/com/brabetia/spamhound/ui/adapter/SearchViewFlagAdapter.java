/*
 * Shows a list of flag icons, each tinted with its FlagEnum colour, with at most one selected. The
 * selection is tracked by lastSelectedItemPosition and reported to the listener: tapping an
 * unselected flag reports its flag id and rebinds the previously selected row, and tapping the
 * selected flag reports 0 and clears the position. setData must run before the list is laid out,
 * since getItemCount reads mFlagList directly.
 */
package com.brabetia.spamhound.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import butterknife.BindView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;
import com.brabetia.spamhound.util.ImageUtils;
import com.brabetia.spamhound.util.rv.BindingViewHolder;

import java.util.List;

public class SearchViewFlagAdapter extends RecyclerView.Adapter<SearchViewFlagAdapter.ViewHolder> {

    public interface onFlagSelectedListener {
        void onFlagSelected(int flagId);
    }

    /**
     * Replaced wholesale by setData, which then refreshes every row.
     */
    private List<FlagEnum> mFlagList;
    private onFlagSelectedListener mOnFlagSelectedListener;
    /**
     * NO_POSITION means no flag is selected.
     */
    private int lastSelectedItemPosition = RecyclerView.NO_POSITION;

    public void setData(List<FlagEnum> flagList) {
        this.mFlagList = flagList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
    }

    public void setOnFlagSelectedListener(onFlagSelectedListener listener) {
        this.mOnFlagSelectedListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FlagEnum flag = mFlagList.get(holder.getAdapterPosition());

        // Runs on every bind, including rebinds caused by notifyItemChanged when the selection
        // moves.
        runEnterAnimation(holder.itemView, holder.getAdapterPosition());

        holder.ivFlag.setImageDrawable(
                ImageUtils.changeDrawableColor(holder.ivFlag.getContext(),
                        R.drawable.ic_flag,
                        ContextCompat.getColor(holder.itemView.getContext(), flag.getColorRes())));

        // A row is shown selected only when the position it is bound at equals the stored selected
        // position.
        holder.itemView.setSelected(lastSelectedItemPosition == position);
        holder.itemView.setOnClickListener(v -> {
            // Without a listener a click changes nothing, not even the selected state.
            if (mOnFlagSelectedListener != null) {
                if (!v.isSelected()) {
                    mOnFlagSelectedListener.onFlagSelected(flag.getFlagId());
                    // Rebinds the previously selected row so it shows as unselected; with NO_POSITION the
                    // call asks for that position.
                    if (holder.getAdapterPosition() != lastSelectedItemPosition)
                        notifyItemChanged(lastSelectedItemPosition);
                    v.setSelected(true);
                    // Stored after notifying, so the rebind request goes to the old position and
                    // not the new one.
                    lastSelectedItemPosition = holder.getAdapterPosition();
                } else {
                    // Deselecting reports flag id 0 to the listener.
                    mOnFlagSelectedListener.onFlagSelected(0);
                    v.setSelected(false);
                    lastSelectedItemPosition = RecyclerView.NO_POSITION;
                }
            }
        });
    }

    //Run enter animation on each itemView
    private void runEnterAnimation(View view, int position) {
        // Each row starts 400 px to the right and fully transparent.
        view.setTranslationX(400);
        view.setAlpha(0.f);

        // Rows slide in with 30 ms of delay per position, so position 5 starts after 150 ms, and
        // each runs 300 ms with an overshoot of tension 2.
        view.animate()
                .translationX(0)
                .alpha(1.f)
                .setStartDelay(position * 30)
                .setInterpolator(new OvershootInterpolator(2.f))
                .setDuration(300)
                .start();
    }

    public void clearSelection() {
        // The views are not notified, so a row already shown as selected keeps that look until it
        // is rebound.
        lastSelectedItemPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return mFlagList.size();
    }

    static class ViewHolder extends BindingViewHolder {

        @BindView(R.id.ivFlag)
        ImageView ivFlag;

        ViewHolder(@NonNull ViewGroup parent) {
            super(R.layout.item_flag, parent);
        }
    }
}

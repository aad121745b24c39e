/*
 * Binds the rows of a cursor of frequent contacts into FrequentContactListItemView cells. Taps are
 * reported to the host interface with the tapped cell and its position, and then that cell is
 * redrawn.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.ui.fragments.contacts.FrequentContactListItemView;

/**
 * The grid of frequent contacts; a tap goes to the host like a tap in the full list.
 */
public class TopContactsAdapter extends CursorRecyclerAdapter<TopContactsAdapter.TopContactViewHolder> {

    private final ContactListHostInterface mHostInterface;

    public TopContactsAdapter(Context context, Cursor cursor, ContactListHostInterface hostInterface) {
        super(context, cursor, 0);
        mHostInterface = hostInterface;
    }

    @Override
    public void bindViewHolder(TopContactViewHolder holder, Context context, Cursor cursor) {
        // The base adapter has already moved the cursor to this row before calling, so bind reads
        // the current row.
        holder.mItemView.bind(cursor, mHostInterface, false);
    }

    @Override
    public TopContactViewHolder createViewHolder(Context context, ViewGroup parent, int viewType) {
        // The item layout's root must be a FrequentContactListItemView, or this cast throws
        // ClassCastException.
        final FrequentContactListItemView itemView = (FrequentContactListItemView) LayoutInflater
                .from(context).inflate(R.layout.item_top_contact, parent, false);
        return new TopContactViewHolder(itemView);
    }

    /**
     * Refreshes every cell, e.g. after the selection changed.
     */
    public void swap() {
        notifyDataSetChanged();
    }

    class TopContactViewHolder extends RecyclerView.ViewHolder {

        FrequentContactListItemView mItemView;

        TopContactViewHolder(FrequentContactListItemView itemView) {
            super(itemView);
            mItemView = itemView;
            // One listener is set per holder at creation. It reads the cell's current data and
            // position at tap time, so it stays correct after the holder is reused.
            itemView.setOnClickListener(view -> {
                mHostInterface.onContactListItemClicked(mItemView.getData(), mItemView,
                        getAdapterPosition());
                // Redraws the tapped cell after the host handles the tap, so any change in its
                // state shows at once.
                notifyItemChanged(getAdapterPosition());
            });
        }
    }
}

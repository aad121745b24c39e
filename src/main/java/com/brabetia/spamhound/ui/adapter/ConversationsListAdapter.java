/*
 * Lists conversations from a Cursor, one ConversationListItemView per row. Before each row is
 * bound to its cursor row and the host, it gets the adapter's folder and filter text. Clicks and
 * long clicks on a row go back to the host with the row's data, a flag telling the two apart, and
 * the adapter position. The folder is fixed at construction, while the filter text can change
 * later and takes effect on the next bind.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.interfaces.ConversationListFragmentHost;
import com.brabetia.spamhound.ui.view.ConversationListItemView;

public class ConversationsListAdapter
        extends CursorRecyclerAdapter<ConversationsListAdapter.ConversationViewHolder> {

    private ConversationListFragmentHost mDelegate;
    /**
     * Folder handed to every row; it stays 0 when the three-argument constructor is used.
     */
    private int mFolder;
    private String filterText;

    public ConversationsListAdapter(Context context, Cursor cursor,
                                    ConversationListFragmentHost mDelegate) {
        super(context, cursor, 0);
        this.mDelegate = mDelegate;
        setHasStableIds(true);
    }

    public ConversationsListAdapter(Context context, Cursor cursor, int mFolder,
                                    ConversationListFragmentHost mDelegate) {
        super(context, cursor, 0);
        this.mDelegate = mDelegate;
        this.mFolder = mFolder;
        setHasStableIds(true);
    }

    public void setFilterText(String filterText) {
        // No notify happens here, so visible rows show the new filter text only once they are
        // rebound.
        this.filterText = filterText;
    }

    @Override
    public void bindViewHolder(ConversationViewHolder holder, Context context, Cursor cursor) {
        // Folder and filter are written into the view on every bind, because a recycled view may
        // still hold another row's values.
        holder.mItemView.setFolder(mFolder);
        holder.mItemView.setFilterText(filterText);
        holder.mItemView.bind(cursor, mDelegate);
    }

    @Override
    public ConversationViewHolder createViewHolder(Context context, ViewGroup parent, int viewType) {
        ConversationListItemView entryView = (ConversationListItemView) LayoutInflater
                .from(context)
                .inflate(R.layout.conversations_list_view, parent, false);

        return new ConversationViewHolder(entryView);
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        ConversationListItemView mItemView;

        ConversationViewHolder(ConversationListItemView itemView) {
            super(itemView);
            mItemView = itemView;
            // The holder is the listener for the whole row, so both listeners are attached once
            // when the view is created rather than on every bind.
            mItemView.setOnClickListener(this);
            mItemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row being removed; it
            // is passed to the host unchanged.
            mDelegate.onConversationClick(mItemView.getConversationListData(), false, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Without a host the long press returns false, so it is not consumed and the view's
            // default handling applies.
            if (mDelegate != null) {
                mDelegate.onConversationClick(mItemView.getConversationListData(), true, getAdapterPosition());
                return true;
            }
            return false;
        }
    }
}

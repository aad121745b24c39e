/*
 * Shows the messages of one conversation in a RecyclerView fed by a Cursor. The parent
 * CursorRecyclerAdapter calls bindViewHolder with the cursor for a row. That method passes the row
 * to each ConversationMessageView along with the host, the messaging flag and the selected message
 * id. The flag and the selection live in adapter fields, so changing either needs a rebind before
 * visible rows show it.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.view.ConversationMessageView;

public class ConversationAdapter extends CursorRecyclerAdapter<ConversationAdapter.ConversationMessageViewHolder> {

    private ConversationMessageView.MessageViewHost mMessageViewHost;

    private String mSelectedMessageId;
    private boolean messagingAllowed;

    public ConversationAdapter(Context context,
                               Cursor cursor,
                               ConversationMessageView.MessageViewHost messageViewHost) {
        super(context, cursor, 0);
        mMessageViewHost = messageViewHost;
        // Stable ids let RecyclerView match rows by item id, so the full refreshes below keep each
        // row view tied to the same message.
        setHasStableIds(true);
    }

    @Override
    public void bindViewHolder(ConversationMessageViewHolder holder, Context context, Cursor cursor) {
        holder.mItemView.bind(cursor, mMessageViewHost, messagingAllowed, mSelectedMessageId);
    }

    @Override
    public ConversationMessageViewHolder createViewHolder(Context context, ViewGroup parent, int viewType) {
        ConversationMessageView entryView = (ConversationMessageView) LayoutInflater
                .from(context)
                .inflate(R.layout.conversation_entry_view, parent, false);

        return new ConversationMessageViewHolder(entryView);
    }

    public void setMessagingAllowed(boolean allowed) {
        messagingAllowed = allowed;
        // Rebinds every row from 0 up to getItemCount() so each view gets the new flag; with an
        // empty cursor the range has length 0 and nothing is rebound.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setSelectedMessage(String selectedMessageId) {
        mSelectedMessageId = selectedMessageId;
        // A full refresh is used because both the previously selected row and the new one must
        // redraw, and their positions are not tracked here.
        notifyDataSetChanged();
    }

    public void updateMessages() {
        // Only forces a rebind of all rows; the cursor itself is not replaced.
        notifyDataSetChanged();
    }

    class ConversationMessageViewHolder extends RecyclerView.ViewHolder {
        ConversationMessageView mItemView;

        public ConversationMessageViewHolder(ConversationMessageView itemView) {
            super(itemView);
            mItemView = itemView;
        }
    }
}

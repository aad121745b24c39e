/*
 * RecyclerView adapter over a Cursor. Subclasses bind a row with the cursor moved to that row.
 * Swapped-out cursors are returned, not closed, because their loaders own them.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final Context mContext;
    protected Cursor mCursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor, int flags) {
        mContext = context;
        mCursor = cursor;
    }

    public abstract void bindViewHolder(VH holder, Context context, Cursor cursor);

    public abstract VH createViewHolder(Context context, ViewGroup parent, int viewType);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(mContext, parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            bindViewHolder(holder, mContext, mCursor);
        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    /**
     * The row's _id when the cursor has one, otherwise its position.
     */
    @Override
    public long getItemId(int position) {
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
            int idColumn = mCursor.getColumnIndex("_id");
            if (idColumn >= 0) {
                return mCursor.getLong(idColumn);
            }
        }
        return position;
    }

    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
}

/*
 * Feeds a contacts cursor into a RecyclerView of ContactListItemView rows with optional alphabet
 * section headers, and exposes the sections through SectionIndexer. A ContactSectionIndexer built
 * from the current cursor maps rows to sections. swapCursor rebuilds it so that it always matches
 * the cursor in use. Row clicks go to the host interface, and the clicked row is then rebound.
 */
package com.brabetia.spamhound.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.ui.fragments.contacts.ContactListItemView;
import com.brabetia.spamhound.ui.fragments.contacts.ContactSectionIndexer;

public class ContactsAdapter extends CursorRecyclerAdapter<ContactsAdapter.ContactsViewHolder> implements SectionIndexer {

  private ContactSectionIndexer mSectionIndexer;
  /**
   * When false, bindViewHolder passes a null label to every row.
   */
  private final boolean mNeedAlphabetHeader;
  private final ContactListHostInterface mClivHostInterface;

  public ContactsAdapter(Context context, Cursor cursor, ContactListHostInterface hostInterface, boolean needAlphabetHeader) {
    super(context, cursor, 0);
    mClivHostInterface = hostInterface;
    mNeedAlphabetHeader = needAlphabetHeader;
    mSectionIndexer = new ContactSectionIndexer(cursor);
    this.setHasStableIds(true);

  }

  @Override
  public void bindViewHolder(ContactsViewHolder holder, Context context, Cursor cursor) {

    String sectionLabel = null;
    if (mNeedAlphabetHeader) {
      final int position = cursor.getPosition();
      final int sectionForPosition = mSectionIndexer.getSectionForPosition(position);
      // Only the first row of a section gets its label. Example: if section A starts at row 0 and
      // B at row 3, row 3 is bound with "B" and rows 4 and 5 with null.
      if (mSectionIndexer.getPositionForSection(sectionForPosition) == position) {
        sectionLabel = (String) mSectionIndexer.getSections()[sectionForPosition];
      }
    }
    holder.mItemView.bind(cursor, mClivHostInterface, sectionLabel);
  }

  /**
   * Creates a new view holder for an adapter item.
   *
   * @param context Interface to application's global information
   * @param parent  The ViewGroup into which the new View will be added
   * @param viewType Type of view
   * @return The newly created view holder.
   */
  @Override
  public ContactsViewHolder createViewHolder(Context context, ViewGroup parent, int viewType) {
    final ContactListItemView itemView = (ContactListItemView) LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
    return new ContactsViewHolder(itemView);
  }

  /**
   * Swaps in a new cursor and rebuilds the section indexer for it.
   */
  @Override
  public Cursor swapCursor(Cursor cursor) {
    // Create a new ContactSectionIndexer for the Cursor filled with contacts data
    mSectionIndexer = new ContactSectionIndexer(cursor);
    // The indexer is replaced before delegating, so the indexer and the cursor change together.
    return super.swapCursor(cursor);
  }

  /**
   * Refreshes every row without replacing either the cursor or the section indexer.
   */
  public void swap() {
    notifyDataSetChanged();
  }

  @Override
  public Object[] getSections() {
    // The three SectionIndexer methods delegate to the indexer built for the current cursor.
    return mSectionIndexer.getSections();
  }

  @Override
  public int getPositionForSection(int sectionIndex) {
    return mSectionIndexer.getPositionForSection(sectionIndex);
  }

  @Override
  public int getSectionForPosition(int position) {
    return mSectionIndexer.getSectionForPosition(position);
  }

  /**
   * Non-static, so its click listener can reach the adapter's host interface and
   * notifyItemChanged.
   */
  class ContactsViewHolder extends RecyclerView.ViewHolder {

    ContactListItemView mItemView;

    public ContactsViewHolder(ContactListItemView contactListItemView) {
      super(contactListItemView);
      mItemView = contactListItemView;
      // The listener sits on the view returned by getParentView. It reports the row's data, its
      // view and its current adapter position.
      mItemView.getParentView().setOnClickListener((view) -> {
          mClivHostInterface.onContactListItemClicked(mItemView.getData(), contactListItemView, getAdapterPosition());
          // Rebinds the clicked row through bindViewHolder after the host has handled the click.
          notifyItemChanged(getAdapterPosition());
        });
    }
  }
}

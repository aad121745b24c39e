/*
 * A grid cell for one frequent contact that shows the contact's name, destination and a letter or
 * photo icon. A checkmark replaces the icon when the host reports the contact as selected. The
 * cursor bind creates fresh ContactListItemData, but the recipient bind reuses the existing mData,
 * so a cursor bind must come first. Both binds end in updateViewAppearance, which reads mData,
 * mReveal and mHostInterface.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.media.descriptor.ContactImageDescriptor;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.ui.view.ContactIconView;
import com.brabetia.spamhound.ui.view.chips.RecipientEntry;

public class FrequentContactListItemView extends LinearLayout {
    @BindView(R.id.item_top_contact_photo)
    ContactIconView photo;
    @BindView(R.id.item_top_contact_parent)
    LinearLayout parent;
    @BindView(R.id.item_top_contact_name)
    TextView name;
    @BindView(R.id.item_top_contact_number)
    TextView number;
    @BindView(R.id.item_top_contact_checkmark)
    ImageView mCheckMark;

    ContactListItemData mData;
    private boolean mReveal;
    private ContactListHostInterface mHostInterface;

    public FrequentContactListItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the @BindView fields only once the children exist, so neither bind method may run
        // before inflation finishes.
        ButterKnife.bind(this);
    }

    public void bind(Cursor cursor, ContactListHostInterface hostInterface, boolean reveal){
        mData = new ContactListItemData();
        mData.bind(cursor, "");
        mReveal = reveal;
        mHostInterface = hostInterface;
        updateViewAppearance();
    }

    public void bind(final RecipientEntry recipient, final CharSequence styledName, final CharSequence styledDestination,
                     ContactListHostInterface hostInterface, final boolean singleRecipient, boolean reveal) {
        // Writes into the current mData instead of a new one; mData is null unless the cursor bind
        // ran earlier.
        mData.bind(recipient, styledName, styledDestination, singleRecipient, reveal);
        mReveal = reveal;
        mHostInterface = hostInterface;
        updateViewAppearance();
    }

    private void updateViewAppearance() {
        name.setText(mData.getDisplayName());
        number.setText(mData.getDestination());

        setContactImage();
        setSelected();
    }

    private void setContactImage(){
        photo.setReveal(mReveal);
        photo.setLetter(mData.getDisplayName().toString(), 1);
        // The measured width is used for both dimensions, giving a square request; before the
        // first measure pass that width is 0.
        photo.setImageRequestDescriptor(new ContactImageDescriptor(mData.getPhotoThumbnailUri(), photo.getMeasuredWidth(), photo.getMeasuredWidth(), -1, -1));
    }

    private void setSelected(){
        // Selection is asked of the host on every bind, so rebinding a recycled cell refreshes its
        // state. For example, a selected contact shows the checkmark and hides the photo.
        boolean isSelected = mHostInterface.isContactSelected(mData);
        // This calls View's boolean overload, not this no-argument method, so there is no
        // recursion.
        setSelected(isSelected);
        mCheckMark.setVisibility(isSelected ? VISIBLE : GONE);
        photo.setVisibility(isSelected ? GONE : VISIBLE);
    }

    public ContactListItemData getData() {
        return mData;
    }

}

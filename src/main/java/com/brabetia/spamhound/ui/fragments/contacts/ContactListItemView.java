/*
 * Shows one contact row and fills it from a cursor. bind wraps the row in a fresh
 * ContactListItemData, keeps the host and redraws; selection is asked of the host on each redraw,
 * not stored here. The child views must be bound after inflation and before bind, since
 * updateViewAppearance writes to them directly.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.media.descriptor.ContactImageDescriptor;
import com.brabetia.spamhound.interfaces.ContactListHostInterface;
import com.brabetia.spamhound.ui.view.ContactIconView;

/**
 * Contact list item view
 */
public class ContactListItemView extends LinearLayout {

    /**
     * Init Views with ButterKnife
     */
    @BindView(R.id.item_contact_name)
    TextView title;
    @BindView(R.id.item_contact_phone)
    TextView phone;
    @BindView(R.id.item_contact_type)
    TextView type;
    @BindView(R.id.item_contact_photo)
    ContactIconView photo;
    @BindView(R.id.item_contact_header)
    TextView header;
    @BindView(R.id.item_contact_parent)
    RelativeLayout parent;
    @BindView(R.id.item_contact_checkmark)
    ImageView mCheckMark;

    /**
     * Replaced on each bind, so a reused view never shares data with its previous row.
     */
    ContactListItemData mData;

    private ContactListHostInterface mHostInterface;

    /**
     * Usual constructor
     *
     * @param context  - Context
     * @param attrSet - AttributeSet
     */
    public ContactListItemView(Context context, @Nullable AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Fills the annotated fields from the inflated children; the ids exist only after
        // inflation.
        ButterKnife.bind(this);
    }

    public void bind(Cursor cursor, ContactListHostInterface hostInterface, String alphabetHeader) {
        mData = new ContactListItemData();

        // bind all possible fields
        mData.bind(cursor, alphabetHeader);
        // Stored before updateViewAppearance, which asks it whether this contact is selected.
        mHostInterface = hostInterface;

        updateViewAppearance();
    }

    /**
     * All view should be updated depending on {@link #mData}
     */
    private void updateViewAppearance() {

        title.setText(mData.getDisplayName());
        phone.setText(mData.getDestination());

        // Uses the label text when the type is the custom phone type, otherwise the standard name
        // of the type.
        type.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), mData.getDestinationType(),
                mData.getDestinationLabel()));

        setContactImage();
        // This sets photo visibility from the selection, but the title block below overrides
        // it for simple and first-level items. Keep this order.
        setSelected();

        // Title
        if (mData.getIsSimpleContactItem()) {
            photo.setVisibility(VISIBLE);
            title.setVisibility(VISIBLE);
        } else {
            if (mData.getIsFirstLevel()) {// we have avatar icon
                photo.setVisibility(VISIBLE);

                title.setVisibility(VISIBLE);

                setSelected(mHostInterface.isContactSelected(mData));
            } else {// no title, simple RecipientEntity
                // Later rows of the same contact drop the title, and the photo is made INVISIBLE
                // so it still takes its space in the layout.
                title.setVisibility(GONE);

                setSelected(mHostInterface.isContactSelected(mData));
                photo.setVisibility(INVISIBLE);
            }
        }

        // Alphabet header
        if (!TextUtils.isEmpty(mData.getAlphabetHeader())) {
            header.setVisibility(VISIBLE);
            header.setText(mData.getAlphabetHeader());
        } else {
            header.setVisibility(GONE);
        }
    }

    private void setContactImage() {
        photo.setReveal(false);
        // The letter avatar is set from the display name before the photo is requested.
        photo.setLetter(mData.getDisplayName().toString(), 1);

        // Measured width and height are 0 until the view has been measured once.
        ContactImageDescriptor photoDescriptor = new ContactImageDescriptor(mData.getPhotoThumbnailUri(),
                photo.getMeasuredWidth(), photo.getMeasuredHeight(), -1, -1);

        photo.setImageRequestDescriptor(photoDescriptor);
    }

    private void setSelected() {
        // Applies the host's selection to this row, the check mark and the photo, which is hidden
        // while selected.
        boolean isSelected = mHostInterface.isContactSelected(mData);

        // Calls View.setSelected, not this no-argument helper.
        setSelected(isSelected);
        mCheckMark.setVisibility(isSelected ? VISIBLE : GONE);

        photo.setVisibility(isSelected ? GONE : VISIBLE);
    }

    public RelativeLayout getParentView() {
        return parent;
    }

    public ContactListItemData getData() {
        return mData;
    }
}

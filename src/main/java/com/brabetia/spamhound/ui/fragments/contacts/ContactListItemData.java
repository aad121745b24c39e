/*
 * Holds the data shown by one contact list row: a RecipientEntry plus optional pre-styled name and
 * destination, an alphabet header and two flags. Each of the three bind methods sets every field,
 * either from a contacts cursor row or from values already built, so no value from an earlier row
 * survives a rebind. The getters prefer the styled text and otherwise format it from the entry,
 * falling back to an empty string, so they never return null text. Any getter, equals or hashCode
 * needs a bind first, since they dereference mRecipientEntry.
 */
package com.brabetia.spamhound.ui.fragments.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.DisplayNameSources;

import com.brabetia.spamhound.ui.view.chips.ContactRecipientEntryUtils;
import com.brabetia.spamhound.ui.view.chips.RecipientEntry;
import com.brabetia.spamhound.util.ContactUtil;

import java.util.Objects;

public class ContactListItemData {

    /**
     * Set by every bind; the getters below read through it without a null check.
     */
    private RecipientEntry mRecipientEntry;

    private CharSequence mStyledName;
    private CharSequence mStyledDestination;
    private String mAlphabetHeader;

    private boolean mSingleRecipient;
    private boolean mIsWorkContact;

    @SuppressWarnings("unused")
    public void bind(Cursor cursor, String alphabetHeader) {
        // Columns are read by fixed position, so the cursor's projection must put contact id,
        // display name, alternative name, destination, type, label, lookup key and photo id at
        // indexes 0 to 7.
        long photoId = cursor.getLong(7);
        long contactId = cursor.getLong(0);
        String lookupKey = cursor.getString(6);
        String displayName = cursor.getString(1);
        String alternativeName = cursor.getString(2);
        String destination = cursor.getString(3);
        int destinationType = cursor.getInt(4);
        String destinationLabel = cursor.getString(5);
        // Builds the contact's photo directory URI as a full string; for example contact 42 gives
        // the Contacts content URI with /42/photo appended.
        String photoThumbnailUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();

        // Cleared so the getters format name and destination from the new entry instead of
        // returning an earlier row's styled text.
        mStyledName = null;
        mStyledDestination = null;

        mAlphabetHeader = alphabetHeader;

        mSingleRecipient = false;

        // Entries built by this bind are always first level.
        mRecipientEntry = ContactUtil.createRecipientEntry(displayName, DisplayNameSources.STRUCTURED_NAME, destination, destinationType,
                destinationLabel, contactId, lookupKey, photoId, photoThumbnailUri, true);
        mIsWorkContact = ContactUtil.isEnterpriseContactId(contactId);
    }

    public void bind(Cursor cursor, Context context) {
        // Starts true, so the cursor's first row, or a row whose previous row can't be reached,
        // counts as first level.
        boolean isFirstLevel = true;
        long contactId = cursor.getLong(0);
        String name = cursor.getString(1);
        String phoneNumber = cursor.getString(2);
        String lookupKey = cursor.getString(3);

        mStyledName = null;
        mStyledDestination = null;

        mAlphabetHeader = null;

        mSingleRecipient = false;

        // only the first row of each contact is marked as first level
        if (!cursor.isFirst() && cursor.moveToPrevious()) {
            // Compares with the previous row's contact id, then moves forward again so the
            // caller's cursor position is unchanged; for example, contact ids 5, 5, 7 give true,
            // false, true.
            isFirstLevel = contactId != cursor.getLong(0);
            cursor.moveToNext();
        }

        // Unlike the other cursor bind, only the path part of the URI is kept, without scheme and
        // authority.
        String photoThumbnailUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).getPath();

        String phone = "";
        // Looks up every phone row of this contact; the loop keeps the last number seen, and phone
        // stays empty when the query returns null or no rows.
        Cursor result = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);

        while (result != null && result.moveToNext()) {
            phone = result.getString(result.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        // Closed here because this method opened the cursor.
        if (result != null) {
            result.close();
        }

        // Type 0, an empty label and photo id 0 are passed because this cursor carries none of
        // them.
        mRecipientEntry = ContactUtil.createRecipientEntry(name, DisplayNameSources.STRUCTURED_NAME, phone, 0,
                "", contactId, lookupKey, 0, photoThumbnailUri, isFirstLevel);

        mIsWorkContact = ContactUtil.isEnterpriseContactId(contactId);
    }

    @SuppressWarnings("unused")
    public void bind(RecipientEntry recipientEntry, CharSequence styledName, CharSequence styledDestination,
                     boolean singleRecipient, boolean isWorkContact) {
        // Styled values given here are returned by the getters as they are; passing null makes the
        // getters format from the entry instead.
        mRecipientEntry = recipientEntry;

        mStyledName = styledName;
        mStyledDestination = styledDestination;

        mAlphabetHeader = null;

        mSingleRecipient = singleRecipient;
        mIsWorkContact = isWorkContact;
    }

    public CharSequence getDisplayName() {
        if (mStyledName != null) {
            return mStyledName;
        } else {
            CharSequence styledName = ContactRecipientEntryUtils.getDisplayNameForContactList(mRecipientEntry);

            return (styledName != null ? styledName : "");
        }
    }

    public Uri getPhotoThumbnailUri() {
        return mRecipientEntry.getPhotoThumbnailUri();
    }

    public CharSequence getDestination() {
        if (mStyledDestination != null) {
            return mStyledDestination;
        } else {
            CharSequence styledDestination = ContactRecipientEntryUtils.formatDestination(mRecipientEntry);

            return (styledDestination != null ? styledDestination : "");
        }
    }

    public int getDestinationType() {
        return mRecipientEntry.getDestinationType();
    }

    public String getDestinationLabel() {
        return mRecipientEntry.getDestinationLabel();
    }

    public long getContactId() {
        return mRecipientEntry.getContactId();
    }

    /**
     * A single recipient counts as first level even when its entry does not.
     */
    public boolean getIsFirstLevel() {
        return mRecipientEntry.isFirstLevel() || mSingleRecipient;
    }

    /**
     * When true, the list view always shows photo and title, skipping the first-level check.
     */
    public boolean getIsSimpleContactItem() {
        return ContactRecipientEntryUtils.isAvatarAndNumberOnlyContact(mRecipientEntry)
                || ContactRecipientEntryUtils.isSendToDestinationContact(mRecipientEntry);
    }

    public String getAlphabetHeader() {
        return mAlphabetHeader;
    }

    public RecipientEntry getRecipientEntry() {
        return mRecipientEntry;
    }

    @SuppressWarnings("unused")
    public boolean getIsWorkContact() {
        return mIsWorkContact;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the same six fields that hashCode mixes, so equal items hash alike; this side's
        // mRecipientEntry must be non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactListItemData that = (ContactListItemData) o;

        if (mSingleRecipient != that.mSingleRecipient) return false;
        if (mIsWorkContact != that.mIsWorkContact) return false;
        if (!mRecipientEntry.equals(that.mRecipientEntry)) return false;
        if (!Objects.equals(mStyledName, that.mStyledName)) return false;
        if (!Objects.equals(mStyledDestination, that.mStyledDestination)) return false;
        return Objects.equals(mAlphabetHeader, that.mAlphabetHeader);
    }

    @Override
    public int hashCode() {
        // Mixes each field with the usual multiply-by-31 step; a boolean adds 1 for true and 0 for
        // false.
        int result = mRecipientEntry.hashCode();
        result = 31 * result + Objects.hashCode(mStyledName);
        result = 31 * result + Objects.hashCode(mStyledDestination);
        result = 31 * result + Objects.hashCode(mAlphabetHeader);
        result = 31 * result + (mSingleRecipient ? 1 : 0);
        result = 31 * result + (mIsWorkContact ? 1 : 0);
        return result;
    }
}

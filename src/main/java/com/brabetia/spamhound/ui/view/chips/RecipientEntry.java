/*
 * Holds the values of one recipient and exposes them through getters only. Equality and hashing
 * use just the contact id and the destination. Entries that differ only in name, type, label or
 * photo therefore compare equal and collapse into one entry in hash-based collections.
 */
package com.brabetia.spamhound.ui.view.chips;

import android.net.Uri;
import android.text.TextUtils;

/**
 * One recipient: a contact's destination (phone number) with its type, label and photo. Two
 * entries are equal when they name the same contact and destination.
 */
public class RecipientEntry {

    private final String mDisplayName;
    private final String mDestination;
    private final int mDestinationType;
    private final String mDestinationLabel;
    private final long mContactId;
    private final String mLookupKey;
    private final Uri mPhotoThumbnailUri;
    private final boolean mIsFirstLevel;

    public RecipientEntry(String displayName, int displayNameSource, String destination,
                          int destinationType, String destinationLabel, long contactId,
                          String lookupKey, long dataId, Uri photoThumbnailUri,
                          boolean isFirstLevel) {
        mDisplayName = displayName;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mLookupKey = lookupKey;
        mPhotoThumbnailUri = photoThumbnailUri;
        mIsFirstLevel = isFirstLevel;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    public int getDestinationType() {
        return mDestinationType;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public Uri getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public boolean isFirstLevel() {
        return mIsFirstLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain RecipientEntry.
        if (o == null || getClass() != o.getClass()) return false;

        RecipientEntry that = (RecipientEntry) o;
        // TextUtils.equals treats two null destinations as equal.
        return mContactId == that.mContactId
                && TextUtils.equals(mDestination, that.mDestination);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves, as Long.hashCode does. For
        // example, id -1000 gives 999, and with a null destination the result is 31 × 999 = 30969.
        int result = (int) (mContactId ^ (mContactId >>> 32));
        // A null destination contributes 0, which matches the null handling in equals.
        result = 31 * result + (mDestination != null ? mDestination.hashCode() : 0);
        return result;
    }
}

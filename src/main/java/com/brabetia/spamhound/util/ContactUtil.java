/*
 * Builds phone-number queries on the contacts provider and wraps each one in a CursorQueryData,
 * which a caller either hands to a loader or runs at once on its own thread. getPhones,
 * getFrequentContacts and filterPhones differ only in URI, selection and sort order, and all of
 * them read the PhoneQuery columns in one fixed order, so a row can be read by index whichever
 * query produced it. createRecipientEntry turns such row values into a RecipientEntry, and
 * isEnterpriseContactId guards a platform call by API level.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.brabetia.spamhound.ui.view.chips.RecipientEntry;

/**
 * Queries of the phone's contacts provider for the contact picker and the recipient field.
 */
public class ContactUtil {

    /**
     * The phone rows every contact list reads by column index (see ContactListItemData.bind).
     */
    public static class PhoneQuery {
        /**
         * Readers take columns by index, so the order here is part of the contract: contact id is
         * 0, number is 3, photo id is 7. Reordering or inserting a column shifts every reader.
         */
        public static final String[] PROJECTION = {
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME_PRIMARY,
                Phone.DISPLAY_NAME_ALTERNATIVE,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                Phone.LOOKUP_KEY,
                Phone.PHOTO_ID
        };
        /**
         * The same eight columns in the same order as PROJECTION, with Phone._ID appended at index
         * 8, so code that reads by PROJECTION index works on a filter cursor too.
         */
        static final String[] FILTER_PROJECTION = {
                Phone.CONTACT_ID, Phone.DISPLAY_NAME_PRIMARY, Phone.DISPLAY_NAME_ALTERNATIVE,
                Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.LOOKUP_KEY, Phone.PHOTO_ID, Phone._ID
        };
        static final String SORT_ORDER = Phone.SORT_KEY_PRIMARY;
        /**
         * Selects numbers that are starred or contacted at least once. No selection arguments are
         * used, so the string must stay complete as written.
         */
        static final String FREQUENT_SELECTION = Phone.STARRED + "=1 OR "
                + Phone.TIMES_CONTACTED + ">0";
        /**
         * Starred rows come first, then higher contact counts, and ties fall back to the primary
         * sort key.
         */
        static final String FREQUENT_SORT_ORDER = Phone.STARRED + " DESC, "
                + Phone.TIMES_CONTACTED + " DESC, " + Phone.SORT_KEY_PRIMARY;
    }

    /**
     * A contacts query that is run by a loader or at once.
     */
    public static class CursorQueryData {
        /**
         * All fields are final, so the loader and the synchronous run of one instance always issue
         * the same query.
         */
        private final Context mContext;
        private final Uri mUri;
        private final String[] mProjection;
        private final String mSelection;
        private final String mSortOrder;

        /**
         * Package-private, so code outside this package gets instances only from the factory
         * methods below.
         */
        CursorQueryData(Context context, Uri uri, String[] projection, String selection,
                        String sortOrder) {
            mContext = context;
            mUri = uri;
            mProjection = projection;
            mSelection = selection;
            mSortOrder = sortOrder;
        }

        /**
         * Selection arguments are null because every selection built here is a complete string.
         * The CursorLoader runs the query off the main thread and delivers the cursor to its
         * callbacks.
         */
        public CursorLoader createBoundCursorLoader() {
            return new CursorLoader(mContext, mUri, mProjection, mSelection, null,
                    mSortOrder);
        }

        /**
         * Runs on the caller's thread. The caller owns the returned cursor and must close it, and
         * ContentResolver.query may return null.
         */
        public Cursor performSynchronousQuery() {
            return mContext.getContentResolver().query(mUri, mProjection, mSelection,
                    null, mSortOrder);
        }
    }

    public static CursorQueryData getPhones(Context context) {
        return new CursorQueryData(context, Phone.CONTENT_URI, PhoneQuery.PROJECTION, null,
                PhoneQuery.SORT_ORDER);
    }

    /**
     * Starred and most contacted numbers first.
     */
    public static CursorQueryData getFrequentContacts(Context context) {
        return new CursorQueryData(context, Phone.CONTENT_URI, PhoneQuery.PROJECTION,
                PhoneQuery.FREQUENT_SELECTION,
                PhoneQuery.FREQUENT_SORT_ORDER);
    }

    /**
     * Numbers whose contact name or number matches the typed text, with the row id after the
     * {@link PhoneQuery#PROJECTION} columns for list adapters.
     */
    public static CursorQueryData filterPhones(Context context, String query) {
        // Uri.encode keeps the typed text as one path segment, so "a/b" is sent as "a%2Fb" rather
        // than as two segments.
        return new CursorQueryData(context,
                Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query)),
                PhoneQuery.FILTER_PROJECTION, null, PhoneQuery.SORT_ORDER);
    }

    public static RecipientEntry createRecipientEntry(String displayName, int displayNameSource,
            String destination, int destinationType, String destinationLabel, long contactId,
            String lookupKey, long dataId, String photoThumbnailUri, boolean isFirstLevel) {
        // A null or empty photo string becomes a null Uri rather than a parsed empty one; every
        // other argument passes through unchanged.
        return new RecipientEntry(displayName, displayNameSource, destination, destinationType,
                destinationLabel, contactId, lookupKey, dataId,
                TextUtils.isEmpty(photoThumbnailUri) ? null : Uri.parse(photoThumbnailUri),
                isFirstLevel);
    }

    public static boolean isEnterpriseContactId(long contactId) {
        // The && short-circuits, so the Contacts method, which exists only from Lollipop on, is
        // never called on older devices; there the result is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ContactsContract.Contacts.isEnterpriseContactId(contactId);
    }
}

/*
 * Holds one row of the conversation list, read from a cursor. The row carries three parallel sets
 * of snippet, time and read flag. Callers query with getProjection, or with getSearchProjection
 * when the view is joined, then call bind or fromCursor for each row. The getters that take a
 * folder choose the archive set, the spam set, or the default set for any other folder value.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * One row of conversation_list_view. The inbox, archive (folder 4) and spam (folder 5) keep their
 * own snippet, time and read state; the folder getters pick the one for the list shown.
 */
public class ConversationListItemData {
    public static final int FOLDER_ARCHIVE = 4;
    public static final int FOLDER_SPAM = 5;

    /**
     * The column order here must match the INDEX_ constants below, which are numbered by position.
     * Adding or moving a column means changing both.
     */
    private static final String[] sProjection = {
            "_id",
            "name",
            "snippet_text",
            "sort_timestamp",
            "read",
            "archive_text",
            "archive_sort_timestamp",
            "archive_read",
            "spam_text",
            "spam_sort_timestamp",
            "spam_read",
            "participant_count",
            "current_self_id",
            "participant_normalized_destination",
            "participant_photo_uri",
            "flag_id"
    };

    /**
     * This counter is only used while the class initialises. Each INDEX_ constant takes its
     * current value and then increments it, in the order they are written. So INDEX_ID is 0,
     * INDEX_NAME is 1, and so on up to INDEX_PHOTO_URI at 14.
     */
    private static int sIndexIncrementer = 0;

    private static final int INDEX_ID = sIndexIncrementer++;
    private static final int INDEX_NAME = sIndexIncrementer++;
    private static final int INDEX_SNIPPET_TEXT = sIndexIncrementer++;
    private static final int INDEX_SORT_TIMESTAMP = sIndexIncrementer++;
    private static final int INDEX_READ = sIndexIncrementer++;
    private static final int INDEX_ARCHIVE_TEXT = sIndexIncrementer++;
    private static final int INDEX_ARCHIVE_SORT_TIMESTAMP = sIndexIncrementer++;
    private static final int INDEX_ARCHIVE_READ = sIndexIncrementer++;
    private static final int INDEX_SPAM_TEXT = sIndexIncrementer++;
    private static final int INDEX_SPAM_SORT_TIMESTAMP = sIndexIncrementer++;
    private static final int INDEX_SPAM_READ = sIndexIncrementer++;
    private static final int INDEX_PARTICIPANT_COUNT = sIndexIncrementer++;
    private static final int INDEX_CURRENT_SELF_ID = sIndexIncrementer++;
    private static final int INDEX_NORMALIZED_DESTINATION = sIndexIncrementer++;
    private static final int INDEX_PHOTO_URI = sIndexIncrementer++;

    private String mConversationId;
    private String mName;
    private String mSnippetText;
    private long mTimestamp;
    private boolean mIsRead;
    private String mArchiveText;
    private long mArchiveTimestamp;
    private boolean mIsArchiveRead;
    private String mSpamText;
    private long mSpamTimestamp;
    private boolean mIsSpamRead;
    private int mParticipantCount;
    private String mSelfId;
    private String mOtherParticipantNormalizedDestination;
    private String mPhotoUri;

    public static String[] getProjection() {
        return sProjection;
    }

    /**
     * For the search over parts joined with the view, where _id must name the view's column.
     */
    public static String[] getSearchProjection() {
        // The clone is a separate array, so the shared projection keeps its plain _id.
        final String[] projection = sProjection.clone();
        // Prefixing _id with the view name keeps the column unambiguous once another table that
        // also has an _id is joined in.
        projection[INDEX_ID] = "conversation_list_view._id";
        return projection;
    }

    /**
     * Reads the row the cursor is positioned on.
     */
    public static ConversationListItemData fromCursor(final Cursor cursor) {
        final ConversationListItemData data = new ConversationListItemData();
        // A new object is made for every row. Callers that reuse one object call bind directly
        // instead.
        data.bind(cursor);
        return data;
    }

    /**
     * Reads the current row of a cursor queried with getProjection or getSearchProjection.
     */
    public void bind(final Cursor cursor) {
        // Columns are read by position, so the cursor must come from one of the two projections
        // above, with the same order.
        mConversationId = cursor.getString(INDEX_ID);
        mName = cursor.getString(INDEX_NAME);
        mSnippetText = cursor.getString(INDEX_SNIPPET_TEXT);
        mTimestamp = cursor.getLong(INDEX_SORT_TIMESTAMP);
        // Any nonzero value counts as read. The same rule applies to the archive and spam flags.
        mIsRead = cursor.getInt(INDEX_READ) != 0;
        mArchiveText = cursor.getString(INDEX_ARCHIVE_TEXT);
        mArchiveTimestamp = cursor.getLong(INDEX_ARCHIVE_SORT_TIMESTAMP);
        mIsArchiveRead = cursor.getInt(INDEX_ARCHIVE_READ) != 0;
        mSpamText = cursor.getString(INDEX_SPAM_TEXT);
        mSpamTimestamp = cursor.getLong(INDEX_SPAM_SORT_TIMESTAMP);
        mIsSpamRead = cursor.getInt(INDEX_SPAM_READ) != 0;
        mParticipantCount = cursor.getInt(INDEX_PARTICIPANT_COUNT);
        mSelfId = cursor.getString(INDEX_CURRENT_SELF_ID);
        mOtherParticipantNormalizedDestination = cursor.getString(INDEX_NORMALIZED_DESTINATION);
        mPhotoUri = cursor.getString(INDEX_PHOTO_URI);
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getName() {
        return mName;
    }

    public String getSnippetText(final int folder) {
        // For example, folder 5 returns the spam snippet, folder 4 the archive snippet, and 0 or
        // any other value the inbox snippet. The two getters below choose in the same way.
        return folder == FOLDER_ARCHIVE ? mArchiveText
                : folder == FOLDER_SPAM ? mSpamText : mSnippetText;
    }

    public long getTimestamp(final int folder) {
        return folder == FOLDER_ARCHIVE ? mArchiveTimestamp
                : folder == FOLDER_SPAM ? mSpamTimestamp : mTimestamp;
    }

    public boolean getIsRead(final int folder) {
        return folder == FOLDER_ARCHIVE ? mIsArchiveRead
                : folder == FOLDER_SPAM ? mIsSpamRead : mIsRead;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public boolean getIsGroup() {
        // A count of two or more means a group. A count of one or zero does not.
        return mParticipantCount > 1;
    }

    public String getSelfId() {
        return mSelfId;
    }

    /**
     * False when the other party cannot receive an SMS, e.g. an alphanumeric sender.
     */
    public boolean isReplySupported() {
        // A group is always reported as able to take a reply. With a single other party, the
        // normalized address must be non-empty and accepted by PhoneNumberUtils as a well-formed
        // SMS address.
        return getIsGroup() || (!TextUtils.isEmpty(mOtherParticipantNormalizedDestination)
                && PhoneNumberUtils.isWellFormedSmsAddress(mOtherParticipantNormalizedDestination));
    }
}

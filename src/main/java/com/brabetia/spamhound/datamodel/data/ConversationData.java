/*
 * Holds one conversation row: it is filled from a database cursor, read through getters, and
 * passed between components as a Parcelable. bind reads columns by position, so it relies on the
 * cursor having been queried with the projection returned by getProjection. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order.
 */
package com.brabetia.spamhound.datamodel.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.datamodel.DatabaseWrapper;

public class ConversationData extends Data {
    private static final String TAG = ConversationData.class.getCanonicalName();

    private int mConversationId;
    private int mThreadId;
    private String mConversationName;
    private int mLatestMessageId;
    private String mSnippetText;
    private long mSortTimestamp;
    private String mLastReadTimestamp;
    private String mIcon;
    private int mParticipantCount;

    public static String[] getProjection() {
        return sProjection;
    }

    /**
     * The order of these names fixes the column positions that the INDEX_ constants below assume.
     * Reordering or inserting a column means moving the matching INDEX_ line to the same position.
     */
    private static String[] sProjection = {
            "_id",
            "sms_thread_id",
            "name",
            "latest_message_id",
            "snippet_text",
            "sort_timestamp",
            "last_read_timestamp",
            "icon",
            "participant_count"
    };

    /**
     * This counter is bumped once per INDEX_ constant during static initialization, in declaration
     * order. That gives INDEX_ID 0, INDEX_THREAD_ID 1, and so on up to INDEX_PARTICIPANT_COUNT 8,
     * mirroring sProjection.
     */
    private static int sIndexIncrementer = 0;

    private static final int INDEX_ID                    = sIndexIncrementer++;
    private static final int INDEX_THREAD_ID             = sIndexIncrementer++;
    private static final int INDEX_NAME                  = sIndexIncrementer++;
    private static final int INDEX_LATEST_MESSAGE_ID     = sIndexIncrementer++;
    private static final int INDEX_SNIPPET_TEXT          = sIndexIncrementer++;
    private static final int INDEX_SORT_TIMESTAMP        = sIndexIncrementer++;
    private static final int INDEX_LAST_READ_TIMESTAMP   = sIndexIncrementer++;
    private static final int INDEX_ICON                  = sIndexIncrementer++;
    private static final int INDEX_PARTICIPANT_COUNT     = sIndexIncrementer++;


    public ConversationData() {
    }

    /**
     * The cursor must already be positioned on a row, because bind reads that current row without
     * moving it.
     */
    public static ConversationData fromCursor(Cursor cursor) {
        ConversationData convData = new ConversationData();
        convData.bind(cursor);

        return convData;
    }

    @Override
    public void bind(Cursor cursor) {
        mConversationId = cursor.getInt(INDEX_ID);
        mThreadId = cursor.getInt(INDEX_THREAD_ID);
        mConversationName = cursor.getString(INDEX_NAME);
        mLatestMessageId = cursor.getInt(INDEX_LATEST_MESSAGE_ID);
        mSnippetText = cursor.getString(INDEX_SNIPPET_TEXT);
        // The sort timestamp is read as a long, while the last-read timestamp is kept as the raw
        // string from the column.
        mSortTimestamp = cursor.getLong(INDEX_SORT_TIMESTAMP);
        mLastReadTimestamp = cursor.getString(INDEX_LAST_READ_TIMESTAMP);
        mIcon = cursor.getString(INDEX_ICON);
        mParticipantCount = cursor.getInt(INDEX_PARTICIPANT_COUNT);
    }

    public int getConversationId() {
        return mConversationId;
    }

    public int getThreadId() {
        return mThreadId;
    }

    public String getConversationName() {
        return mConversationName;
    }

    public int getLatestMessageId() {
        return mLatestMessageId;
    }

    public String getSnippetText() {
        return mSnippetText;
    }

    public long getSortTimestamp() {
        return mSortTimestamp;
    }

    public String getLastReadTimestamp() {
        return mLastReadTimestamp;
    }

    /**
     * The icon is stored as a string and parsed into a new Uri on every call; a null column stays
     * null.
     */
    public Uri getIcon() {
        return mIcon == null ? null : Uri.parse(mIcon);
    }

    public int getParticipantCount() {
        return mParticipantCount;
    }

    public SQLiteStatement getInsertStatement(DatabaseWrapper dbWrapper) {
        return null;
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    /* Parcelable implementation */
    public static final Parcelable.Creator<ConversationData> CREATOR
            = new Parcelable.Creator<ConversationData>() {
        @Override
        public ConversationData createFromParcel(Parcel in) {
            return new ConversationData(in);
        }

        @Override
        public ConversationData[] newArray(int size) {
            return new ConversationData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, mixing ints, strings and a
     * long. A field added or reordered in one method must change identically in the other, or
     * every later read shifts.
     */
    protected ConversationData(Parcel in) {
        mConversationId = in.readInt();
        mThreadId = in.readInt();
        mConversationName = in.readString();
        mLatestMessageId = in.readInt();
        mSnippetText = in.readString();
        mSortTimestamp = in.readLong();
        mLastReadTimestamp = in.readString();
        mIcon = in.readString();
        mParticipantCount = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the written fields are only primitives and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConversationId);
        dest.writeInt(mThreadId);
        dest.writeString(mConversationName);
        dest.writeInt(mLatestMessageId);
        dest.writeString(mSnippetText);
        dest.writeLong(mSortTimestamp);
        dest.writeString(mLastReadTimestamp);
        dest.writeString(mIcon);
        dest.writeInt(mParticipantCount);
    }
}

/*
 * Holds one message part as fixed content plus two ids that are filled in after construction, and
 * moves it between three forms: a database row read through PROJECTION, ContentValues written for
 * the messaging tables, and a Parcel. Text parts come from createTextMessagePart and stored parts
 * from createFromCursor, while subclasses build draft parts through the protected constructor.
 * isText and isAttachment classify a part from its content type and whether it has a uri.
 */
package com.brabetia.spamhound.datamodel.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.mmslib.ContentType;

/**
 * One part of a message: its text, or an attachment given by content type and uri. Width and
 * height are -1 when unknown.
 */
public class MessagePartData implements Parcelable {
    /**
     * Column order matters because createFromCursor reads by position, so index 4 must stay
     * content_uri and indices 5 and 6 must stay width and height.
     */
    public static final String[] PROJECTION = {
            "_id",
            "message_id",
            "text",
            "content_type",
            "content_uri",
            "width",
            "height"
    };

    /**
     * The part id and message id are the only mutable fields. They stay null until a cursor, a
     * parcel or the setters fill them.
     */
    private String mPartId;
    private String mMessageId;
    private final String mText;
    private final String mContentType;
    private final Uri mContentUri;
    private final int mWidth;
    private final int mHeight;
    /**
     * The draft flag travels only through the parcel. createFromCursor always passes false, and
     * toContentValues does not store it.
     */
    private final boolean mIsDraft;

    protected MessagePartData(final String text, final String contentType, final Uri contentUri,
            final int width, final int height, final boolean isDraft) {
        mText = text;
        mContentType = contentType;
        mContentUri = contentUri;
        mWidth = width;
        mHeight = height;
        mIsDraft = isDraft;
    }

    public static MessagePartData createTextMessagePart(final String text) {
        // Plain text has no uri and no size, so width and height get the -1 unknown marker.
        return new MessagePartData(text, ContentType.TEXT_PLAIN, null, -1, -1, false);
    }

    public static MessagePartData createFromCursor(final Cursor cursor) {
        // A null content_uri column stays null instead of being parsed, so text parts read back
        // without a uri.
        final String uri = cursor.getString(4);
        final MessagePartData part = new MessagePartData(cursor.getString(2), cursor.getString(3),
                uri == null ? null : Uri.parse(uri), cursor.getInt(5), cursor.getInt(6), false);
        part.mPartId = cursor.getString(0);
        part.mMessageId = cursor.getString(1);
        return part;
    }

    /**
     * The caller supplies the message and conversation keys. The part id is not put, and a null
     * uri is stored as a null column.
     */
    public ContentValues toContentValues(final String messageId, final String conversationId) {
        final ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("conversation_id", conversationId);
        values.put("text", mText);
        values.put("content_type", mContentType);
        values.put("content_uri", mContentUri == null ? null : mContentUri.toString());
        values.put("width", mWidth);
        values.put("height", mHeight);
        return values;
    }

    public void setPartId(final String partId) {
        mPartId = partId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(final String messageId) {
        mMessageId = messageId;
    }

    public String getText() {
        return mText;
    }

    public String getContentType() {
        return mContentType;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isText() {
        return ContentType.isTextType(mContentType);
    }

    public boolean isAttachment() {
        // A non-text part still needs a uri to count as an attachment. Without one, both isText
        // and isAttachment return false.
        return !isText() && mContentUri != null;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field must be added
     * at the same position in both.
     */
    protected MessagePartData(final Parcel in) {
        mPartId = in.readString();
        mMessageId = in.readString();
        mText = in.readString();
        mContentType = in.readString();
        final String uri = in.readString();
        mContentUri = uri == null ? null : Uri.parse(uri);
        mWidth = in.readInt();
        mHeight = in.readInt();
        mIsDraft = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mPartId);
        dest.writeString(mMessageId);
        dest.writeString(mText);
        dest.writeString(mContentType);
        // The uri is sent as its string form, and null is kept as null so the reader restores a
        // missing uri as null.
        dest.writeString(mContentUri == null ? null : mContentUri.toString());
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        // The boolean is sent as the int 1 or 0, matching the != 0 test used when reading.
        dest.writeInt(mIsDraft ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MessagePartData> CREATOR =
            new Parcelable.Creator<MessagePartData>() {
        @Override
        public MessagePartData createFromParcel(final Parcel in) {
            return new MessagePartData(in);
        }

        @Override
        public MessagePartData[] newArray(final int size) {
            return new MessagePartData[size];
        }
    };
}

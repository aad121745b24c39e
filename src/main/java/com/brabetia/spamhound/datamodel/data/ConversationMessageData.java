/*
 * Reads one joined message, part and participant row into fields and derives what the message view
 * shows: the direction, the sending or failed state, which resend or download options apply, the
 * text and the sender's name. bind reads columns by position in the order of sProjection and
 * resets the part list each time, so one object can be rebound from row to row.
 */
package com.brabetia.spamhound.datamodel.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One message row of a conversation: the message, its part and its sender, as returned for
 * MessagingContentProvider.buildConversationMessagesUri.
 */
public class ConversationMessageData {
    /**
     * bind relies on this order. Position 0 is the message id, 9 to 13 are the part columns and 14
     * to 16 are the sender columns.
     */
    private static final String[] sProjection = {
            "messages._id",
            "messages.conversation_id",
            "messages.sender_id",
            "messages.self_id",
            "messages.sent_timestamp",
            "messages.received_timestamp",
            "messages.message_protocol",
            "messages.message_status",
            "messages.read",
            "parts.text",
            "parts.content_type",
            "parts.content_uri",
            "parts.width",
            "parts.height",
            "participants.full_name",
            "participants.display_destination",
            "participants.profile_photo_uri"
    };

    private String mMessageId;
    private String mConversationId;
    private String mSenderId;
    private String mSelfId;
    private long mReceivedTimestamp;
    private int mProtocol;
    private int mStatus;
    private boolean mRead;
    private String mText;
    /**
     * Holds at most one part, because each row carries the columns of only one part.
     */
    private final List<MessagePartData> mParts = new ArrayList<>();
    private String mSenderFullName;
    private String mSenderDisplayDestination;
    private String mSenderProfilePhotoUri;

    public static String[] getProjection() {
        return sProjection;
    }

    public void bind(final Cursor cursor) {
        mMessageId = cursor.getString(0);
        mConversationId = cursor.getString(1);
        mSenderId = cursor.getString(2);
        mSelfId = cursor.getString(3);
        mReceivedTimestamp = cursor.getLong(5);
        mProtocol = cursor.getInt(6);
        mStatus = cursor.getInt(7);
        mRead = cursor.getInt(8) != 0;
        // Clearing before reading keeps a rebound object from showing the previous row's part or
        // text.
        mParts.clear();
        mText = null;
        final String contentType = cursor.getString(10);
        // A null content type means the row has no part. The message then has no parts and null
        // text.
        if (contentType != null) {
            final String uri = cursor.getString(11);
            final MessagePartData part = new MessagePartData(cursor.getString(9), contentType,
                    uri == null ? null : Uri.parse(uri), cursor.getInt(12), cursor.getInt(13),
                    false);
            mParts.add(part);
            // Only a text part sets mText. A row with a non-text part leaves mText null.
            if (part.isText()) {
                mText = part.getText();
            }
        }
        mSenderFullName = cursor.getString(14);
        mSenderDisplayDestination = cursor.getString(15);
        mSenderProfilePhotoUri = cursor.getString(16);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getParticipantId() {
        return mSenderId;
    }

    public String getSelfParticipantId() {
        return mSelfId;
    }

    public long getReceivedTimeStamp() {
        return mReceivedTimestamp;
    }

    public int getProtocol() {
        return mProtocol;
    }

    public boolean getIsRead() {
        return mRead;
    }

    public boolean getIsIncoming() {
        // Incoming statuses start at 100. Outgoing statuses such as 1, 2 and 4 read as not
        // incoming.
        return mStatus >= MessageData.STATUS_INCOMING_COMPLETE;
    }

    public boolean getIsSending() {
        return mStatus == MessageData.STATUS_OUTGOING_SENDING;
    }

    public boolean getIsFailed() {
        return mStatus == MessageData.STATUS_OUTGOING_FAILED;
    }

    /**
     * A failed SMS has everything needed to send it again.
     */
    public boolean getOneClickResendMessage() {
        return getIsFailed() && mProtocol == MessageData.PROTOCOL_SMS;
    }

    public boolean getShowResendMessage() {
        return getIsFailed();
    }

    /**
     * Only multimedia messages are downloaded, and the app receives none.
     */
    public boolean getShowDownloadMessage() {
        // True only for an incoming message that is not SMS and has no part. For PROTOCOL_SMS this
        // always returns false.
        return mProtocol != MessageData.PROTOCOL_SMS && getIsIncoming() && mParts.isEmpty();
    }

    public String getText() {
        return mText;
    }

    public List<MessagePartData> getParts() {
        return mParts;
    }

    public boolean hasAnyTypeExceptText() {
        // Returns true at the first part that is not text. An empty list gives false.
        for (final MessagePartData part : mParts) {
            if (!part.isText()) {
                return true;
            }
        }
        return false;
    }

    public boolean getCanCopyShareForwardMessage() {
        // For example, a message with empty text but one non-text part can still be copied, shared
        // and forwarded.
        return !TextUtils.isEmpty(mText) || hasAnyTypeExceptText();
    }

    public String getSenderDisplayName() {
        // Falls back to the display destination when the full name is null or empty.
        return TextUtils.isEmpty(mSenderFullName) ? mSenderDisplayDestination : mSenderFullName;
    }

    public String getSenderProfilePhotoUri() {
        return mSenderProfilePhotoUri;
    }
}

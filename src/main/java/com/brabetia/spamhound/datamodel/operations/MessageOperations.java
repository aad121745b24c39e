package com.brabetia.spamhound.datamodel.operations;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseOperations;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.MessagePartData;

/**
 * Reads and writes rows of the messages and parts tables.
 */
public class MessageOperations extends DatabaseOperations {

    /**
     * The message with its parts, or null if there is no such message.
     */
    public static MessageData readMessage(final DatabaseWrapper dbWrapper,
            final String messageId) {
        MessageData message = null;
        final Cursor cursor = dbWrapper.query("messages", MessageData.PROJECTION, "_id=?",
                new String[] {messageId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                message = new MessageData();
                message.bind(cursor);
            }
        } finally {
            cursor.close();
        }
        if (message != null) {
            final Cursor parts = dbWrapper.query("parts", MessagePartData.PROJECTION,
                    "message_id=?", new String[] {messageId}, null, null, "_id");
            try {
                while (parts.moveToNext()) {
                    message.addPart(MessagePartData.createFromCursor(parts));
                }
            } finally {
                parts.close();
            }
        }
        return message;
    }

    /**
     * Inserts the message and its parts, and sets the new id on the message.
     */
    public static void insertNewMessageInTransaction(final DatabaseWrapper dbWrapper,
            final MessageData message) {
        final long messageId = dbWrapper.insert("messages", null, message.toContentValues());
        message.setMessageId(Long.toString(messageId));
        for (final MessagePartData part : message.getParts()) {
            part.setMessageId(message.getMessageId());
            final long partId = dbWrapper.insert("parts", null,
                    part.toContentValues(message.getMessageId(), message.getConversationId()));
            part.setPartId(Long.toString(partId));
        }
    }

    /**
     * Changes the status of a message and, when given, its telephony uri.
     */
    public static void updateMessageStatus(final DatabaseWrapper dbWrapper,
            final String messageId, final int status, final Uri smsMessageUri) {
        final ContentValues values = new ContentValues();
        values.put("message_status", status);
        if (smsMessageUri != null) {
            values.put("sms_message_uri", smsMessageUri.toString());
        }
        updateRowIfExists(dbWrapper, "messages", "_id", messageId, values);
    }

    /**
     * Deletes the message and its parts from the local database.
     */
    public static int deleteMessage(final DatabaseWrapper dbWrapper, final String messageId) {
        dbWrapper.delete("parts", "message_id=?", new String[] {messageId});
        return dbWrapper.delete("messages", "_id=?", new String[] {messageId});
    }

    /**
     * Deletes the message from the telephony provider; throws if the provider refuses.
     */
    public static void deleteMessageFromTelephony(final Uri uri) {
        Factory.get().getApplicationContext().getContentResolver().delete(uri, null, null);
    }
}

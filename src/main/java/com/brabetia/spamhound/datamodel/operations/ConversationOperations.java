/*
 * Keeps conversation rows in the local database in step with telephony threads, their participants
 * and their messages. Creation goes from a thread id to its recipients, then to participant rows,
 * then a conversations insert, join-table rows and a recomputed name and avatar. Each conversation
 * holds three sets of summary columns, one each for inbox, archive and spam: snippet, sort
 * timestamp and last message id. The move methods shift values between these sets and flip the
 * archive and spam flags on its messages. Methods whose names end in InTransaction do not begin a
 * transaction, so they are meant to run inside the caller's. Changes are announced through
 * MessagingContentProvider and FlagLabelContentProvider so that observers requery.
 */
package com.brabetia.spamhound.datamodel.operations;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseOperations;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.SqliteWrapper;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.MessagePartData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.mmslib.ContentType;
import com.brabetia.spamhound.util.CommonUtils;
import com.brabetia.spamhound.util.LogUtil;
import com.brabetia.spamhound.util.RxUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationOperations extends DatabaseOperations {
    /**
     * Callers read column 0 as the message id and column 1 as the received timestamp, so the order
     * of the first two entries must not change.
     */
    private static final String[] REFRESH_CONVERSATION_MESSAGE_PROJECTION = {"_id",
            "received_timestamp",
            "sender_id"
    };

    /**
     * Projection for the conversation_participants join table; each INDEX_ constant must equal the
     * position of its column in PROJECTION.
     */
    public static class ConversationParticipantsQuery {
        public static final String[] PROJECTION = {
                "_id",
                "conversation_id",
                "participant_id"
        };

        public static final int INDEX_ID = 0;
        public static final int INDEX_CONVERSATION_ID = 1;
        public static final int INDEX_PARTICIPANT_ID = 2;
    }

    /**
     * Projection and URI for asking the telephony provider for a thread id; recipients are added
     * to the URI as query parameters.
     */
    public static class ThreadQuery {
        private static final String[] ID_PROJECTION = {"_id"};
        private static final Uri THREAD_ID_CONTENT_URI = Uri.parse(
                "content://mms-sms/threadID");
    }


    /**
     * Takes a fast path when a conversation already exists for the thread. Otherwise the
     * recipients are looked up and turned into participants for subscriptionId before any
     * transaction begins, and the creation runs inside one.
     */
    public static String getOrCreateConversation(final DatabaseWrapper dbWrapper,
                                                 final long threadId, final int subscriptionId) {
        String conversationId = getExistingConversation(dbWrapper, threadId);
        if (conversationId == null) {
            final ArrayList<String> recipients = ParticipantOperations
                    .getRecipientsByThread(threadId);
            final ArrayList<ParticipantData> participants =
                    ParticipantOperations.getParticipantsFromRecipients(recipients, subscriptionId);
            dbWrapper.beginTransaction();
            try {
                // The delegate repeats the lookup by thread id and calls beginTransaction again,
                // so a row that appeared after the first check is reused rather than duplicated.
                conversationId = getOrCreateConversation(dbWrapper, threadId, participants);
                dbWrapper.setTransactionSuccessful();
            } finally {
                dbWrapper.endTransaction();
            }
        }
        return conversationId;
    }

    /**
     * Returns the _id, as a string, of the first conversation whose sms_thread_id equals threadId,
     * or null when there is none. threadId is a long, so it is written into the SQL as a plain
     * number.
     */
    public static String getExistingConversation(final DatabaseWrapper dbWrapper,
                                                 final long threadId) {
        String conversationId = null;
        Cursor cursor = null;
        try {
            cursor = dbWrapper.rawQuery("SELECT _id FROM conversations WHERE sms_thread_id="
                    + threadId, null);
            if (cursor.moveToFirst()) {
                conversationId = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationId;
    }

    /**
     * Returns the thread ID that is associated with the recipients
     * set.
     */
    public static long getOrCreateThreadId(final Context context, final String recipient) {
        // Wraps the single recipient in a set so both overloads share one lookup path.
        final Set<String> recipients = new HashSet<>();
        recipients.add(recipient);
        return getOrCreateThreadId(context, recipients);
    }

    /**
     * Returns the thread ID that is associated with the recipients
     * set.
     */
    public static long getOrCreateThreadId(
            final Context context, final Set<String> recipients) {
        final Uri.Builder uriBuilder = ThreadQuery.THREAD_ID_CONTENT_URI.buildUpon();

        // Each recipient becomes a repeated "recipient" parameter, so two recipients A and B give
        // threadID?recipient=A&recipient=B. Because the input is a Set, duplicate recipients are
        // sent only once.
        for (final String recipient : recipients) {
            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        final Uri uri = uriBuilder.build();
        // The first row's column 0 is taken as the thread id. A null cursor or an empty cursor
        // both fall through to the exception below.
        final Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                ThreadQuery.ID_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    LogUtil.e(TAG, "getOrCreateThreadId returned no rows!");
                }
            } finally {
                cursor.close();
            }
        }
        // Callers must expect IllegalArgumentException whenever the provider returns no cursor or
        // no rows.
        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }

    /**
     * Returns the conversation's sms_thread_id, or -1 when no row matches or the column is NULL.
     * Callers must treat -1 as "no thread".
     */
    public static long getThreadId(final DatabaseWrapper dbWrapper, final String conversationId) {
        Cursor cursor = null;
        try {
            cursor = dbWrapper.query("conversations",
                    new String[]{"sms_thread_id"},
                    "_id =?",
                    new String[]{conversationId}, null, null,
                    null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static String getOrCreateConversationFromThreadId(DatabaseWrapper dbWrapper,
                                                             long threadId,
                                                             int subscriptionId) {
        // Unlike the overload above, this does no existence check before the recipient lookup and
        // opens no outer transaction. The delegate does the check and begins its own transaction.
        final ArrayList<String> recipients = ParticipantOperations.getRecipientsByThread(threadId);
        final ArrayList<ParticipantData> participants =
                getConversationParticipantsFromRecipients(recipients, subscriptionId);
        return getOrCreateConversation(dbWrapper, threadId, participants);
    }

    /**
     * Maps each raw recipient through getFromRawPhoneBySimLocale for subId and keeps the input
     * order. A null list gives an empty list, not null.
     */
    static ArrayList<ParticipantData> getConversationParticipantsFromRecipients(List<String>
                                                                                        recipients,
                                                                                int subId) {
        final ArrayList<ParticipantData> participants = new ArrayList<>();
        if (recipients != null) {
            for (final String recipient : recipients) {
                participants.add(ParticipantData.getFromRawPhoneBySimLocale(recipient, subId));
            }
        }
        return participants;
    }

    public static String getOrCreateConversationFromRecipient(final DatabaseWrapper dbWrapper,
                                                              final long threadId,
                                                              final ParticipantData participant) {
        // Single-participant convenience; the created conversation will have participant_count 1.
        final ArrayList<ParticipantData> participants = new ArrayList<>(1);
        participants.add(participant);
        return getOrCreateConversation(dbWrapper, threadId, participants);
    }

    /**
     * Finds or creates a conversation in BugleDatabase with the given list of participants
     */
    public static String getOrCreateConversation(final DatabaseWrapper dbWrapper,
                                                 final long threadId,
                                                 final ArrayList<ParticipantData> participants) {
        // First try to find an existing conversation
        String conversationId = getExistingConversation(dbWrapper, threadId);
        // Creation branch: the name comes from the participant list, and the self participant is
        // resolved inside the transaction to fill current_self_id.
        if (conversationId == null) {
            // If we can't find one then create a new conversation and the participants,
            // and bind them together in the conversation participants table.

            final String conversationName = ParticipantData
                    .generateConversationName(participants);
            // Built with subscription id -1, then found or inserted in the participant table by
            // the call inside the transaction.
            final ParticipantData self = ParticipantData
                    .getSelfParticipant(-1);

            // The self row, the conversation row and its join rows are written together. An
            // exception skips setTransactionSuccessful, so endTransaction rolls back. A failed
            // insert makes createConversation return null without throwing, so the transaction
            // still commits and null is returned.
            dbWrapper.beginTransaction();
            try {
                String selfId = ParticipantOperations
                        .getOrCreateParticipantInTransaction(dbWrapper, self);
                conversationId = ConversationOperations.createConversation(dbWrapper, threadId, selfId,
                        conversationName, participants);
                dbWrapper.setTransactionSuccessful();
            } finally {
                dbWrapper.endTransaction();
            }
        }
        return conversationId;
    }

    /**
     * Refresh the conversation metadata if the given message is its latest message
     * (or if no message id is given).
     */
    public static void maybeRefreshConversationMetadataInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId,
            final String messageId) {
        // A null or empty messageId means the conversation is refreshed unconditionally.
        boolean needRefresh = true;
        if (!TextUtils.isEmpty(messageId)) {
            Cursor cursor = null;
            try {
                // Cleared first so that a missing conversation row leaves nothing to refresh. With
                // latest_message_id "42", messageId "42" triggers a refresh and "43" does not.
                needRefresh = false;
                cursor = dbWrapper.query("conversations",
                        new String[] {"latest_message_id"},
                        "_id=?", new String[] {conversationId}, null,
                        null, null);
                if (cursor.moveToFirst()) {
                    final String latestMessageId = cursor.getString(0);
                    needRefresh = TextUtils.equals(latestMessageId, messageId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (needRefresh) {
            refreshConversationMetadataInTransaction(dbWrapper, conversationId);
        }
    }

    /**
     * Writes the given values to the conversation row as they are; no existence check and no
     * notification.
     */
    public static void updateConversationsFlag(final DatabaseWrapper dbWrapper,
                                               final String conversationId, ContentValues updateValues) {
        dbWrapper.update("conversations", updateValues,
                "_id=?", new String[] {conversationId});
    }


    /**
     * Refresh the conversation metadata from its latest message that isn't in status 3.
     */
    public static void refreshConversationMetadataInTransaction(
            final DatabaseWrapper dbWrapper,
            final String conversationId) {
        // Takes the newest message by received_timestamp, excluding message_status 3, limited to
        // one row. When no message matches, the conversation keeps its current metadata.
        Cursor cursor = null;
        try {
            cursor = dbWrapper.query("messages",
                    REFRESH_CONVERSATION_MESSAGE_PROJECTION,
                    "conversation_id=? AND message_status!=3",
                    new String[] {conversationId}, null, null,
                    "received_timestamp DESC", "1");
            // If we found the latest message then update the conversation with the
            // latest message id.
            if (cursor.moveToFirst()) {
                final String latestMessageId = cursor.getString(0);
                final long latestTimestamp = cursor.getLong(1);
                // serviceCenter is passed as null, so sms_service_center is left unchanged.
                updateConversationMetadataInTransaction(dbWrapper,
                        conversationId, latestMessageId, null, latestTimestamp);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Check if the conversation is empty and delete it if it is.
     *
     * @return true if the conversation has been deleted
     */
    public static boolean deleteConversationIfEmtpy(final DatabaseWrapper dbWrapper,
                                                    final String conversationId) {
        Cursor cursor = null;
        try {
            // Only messages whose status is not 3 count, so a conversation whose messages all have
            // status 3 is deleted as empty. The conversation row is the only thing deleted here.
            cursor = dbWrapper.query("messages",
                    REFRESH_CONVERSATION_MESSAGE_PROJECTION,
                    "conversation_id=? AND message_status!=3",
                    new String[] {conversationId}, null, null,
                    "received_timestamp DESC", "1");
            // With LIMIT 1 the count is 0 or 1, which is enough to tell empty from non-empty.
            if (cursor.getCount() == 0) {
                // Conversation is empty so we can delete it.
                dbWrapper.delete("conversations",
                        "_id=?",
                        new String[] {conversationId});
                LogUtil.i(TAG, "BugleDatabaseOperations: Deleted empty conversation " +
                        conversationId);
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Same as refreshConversationMetadataInTransaction except that messages of every status are
     * considered. No transaction is opened here.
     */
    public static void refreshConversation(final DatabaseWrapper dbWrapper,
                                           final String conversationId) {
        Cursor cursor = null;
        try {
            cursor = dbWrapper.query("messages",
                    REFRESH_CONVERSATION_MESSAGE_PROJECTION,
                    "conversation_id=?",
                    new String[] {conversationId}, null, null,
                    "received_timestamp DESC", "1");
            // If we found the latest message then update the conversation with the
            // latest message id.
            if (cursor.moveToFirst()) {
                final String latestMessageId = cursor.getString(0);
                final long latestTimestamp = cursor.getLong(1);

                updateConversationMetadataInTransaction(dbWrapper,
                        conversationId, latestMessageId, null, latestTimestamp);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Placed in finally, so observers are notified even when no message was found or the
            // query threw.
            MessagingContentProvider.notifyConversationMetadataChanged(conversationId);
        }
    }

    /**
     * @return The database id of the created conversation
     */
    public static String createConversation(final DatabaseWrapper dbWrapper,
                                            final long threadId,
                                            final String selfParticipantId,
                                            final String conversationName,
                                            final List<ParticipantData> participants) {
        // Set to 1 if any participant is an email address, otherwise 0; a later non-email
        // participant does not reset it.
        int includeEmailAddress = 0;
        for (final ParticipantData participant : participants) {
            if (participant.isEmail()) {
                includeEmailAddress = 1;
            }
        }

        final ContentValues values = new ContentValues();
        values.put("sms_thread_id", threadId);
        // Starts at 0 until a message's metadata update sets the inbox sort timestamp.
        values.put("sort_timestamp", 0L);
        values.put("current_self_id", selfParticipantId);
        values.put("participant_count", participants.size());

        values.put("name", conversationName);
        values.put("include_email_addr", includeEmailAddress);
        ParticipantOperations.fillParticipantData(values, participants);

        final long conversationId = dbWrapper.insert("conversations",
                null, values);
        // insert returns -1 on failure; null is returned and no join rows are written.
        if (conversationId == -1L) {
            Log.e(TAG, "BugleDatabaseOperations : failed to insert conversation into table");
            return null;
        }

        final String conversationIdString = Long.toString(conversationId);

        // Add participants to the join table
        for (final ParticipantData participant : participants) {
            // Each participant is found or created, then linked. The result of the join insert is
            // not checked.
            addParticipantToConversation(dbWrapper, participant, conversationIdString);
        }

        // Reads the participants back from the join table and recomputes the name and participant
        // columns, overwriting what was written at insert.
        updateConversationNameAndAvatar(dbWrapper, conversationIdString);

        LogUtil.d(TAG, "Conversation with id:" + conversationId + " created");

        return conversationIdString;
    }

    /**
     * Must run inside a transaction, because it calls getOrCreateParticipantInTransaction before
     * inserting the join row.
     */
    private static void addParticipantToConversation(DatabaseWrapper dbWrapper,
                                                     ParticipantData participant,
                                                     String conversationIdString) {
        final String participantId =
                ParticipantOperations.getOrCreateParticipantInTransaction(dbWrapper,
                        participant);

        // Add the relationship to the relationships table
        final ContentValues joinValues = new ContentValues();
        joinValues.put("conversation_id",
                conversationIdString);
        joinValues.put("participant_id", participantId);
        dbWrapper.insert("conversation_participants", null, joinValues);
    }

    /**
     * Loads the conversation's current participants through the join table, then recomputes the
     * name and participant-derived columns from them.
     */
    public static void updateConversationNameAndAvatar(DatabaseWrapper dbWrapper,
                                                       String conversationId) {
        final List<ParticipantData> participants =
                ParticipantOperations.getParticipantsForConversation(dbWrapper, conversationId);
        updateConversationNameAndAvatar(dbWrapper, conversationId, participants);
    }

    private static void updateConversationNameAndAvatar(DatabaseWrapper dbWrapper,
                                                        String conversationId,
                                                        List<ParticipantData> participants) {
        final ContentValues conversationValues = new ContentValues();
        final String conversationName = ParticipantData.generateConversationName(participants);
        conversationValues.put("name", conversationName);
        ParticipantOperations.fillParticipantData(conversationValues, participants);
        // Writes only if the conversation row exists; a missing id changes nothing.
        updateConversationRowIfExists(dbWrapper, conversationId, conversationValues);
    }

    /**
     * Delegates to updateRowIfExists with _id as the key and returns its boolean result.
     */
    public static boolean updateConversationRowIfExists(final DatabaseWrapper dbWrapper,
                                                        final String conversationId,
                                                        final ContentValues conversationValues) {
        return updateRowIfExists(dbWrapper, "conversations",
                "_id", conversationId, conversationValues);
    }

    /**
     * Queries the join table once per participant id on the shared Factory database, with no
     * transaction. The HashSet makes a conversation shared by several of the given participants
     * appear only once.
     */
    private static HashSet<String> getConversationsForParticipants(
            final ArrayList<String> participantIds) {
        final DatabaseWrapper dbWrapper = Factory.get().getDatabase();

        final HashSet<String> conversationIds = new HashSet<>();
        for (final String participantId : participantIds) {
            final String[] selectionArgs = new String[]{participantId};
            final Cursor cursor = dbWrapper.query("conversation_participants",
                    ConversationParticipantsQuery.PROJECTION,
                    "participant_id=?",
                    selectionArgs, null, null, null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        conversationIds.add(
                                cursor.getString(ConversationParticipantsQuery.INDEX_CONVERSATION_ID));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return conversationIds;
    }

    /**
     * Each affected conversation is refreshed in its own transaction. The list-changed
     * notification is sent once, and only when at least one conversation was found.
     */
    public static void refreshConversationsForParticipants(final ArrayList<String> participantIds) {
        final HashSet<String> conversationIds = getConversationsForParticipants(participantIds);

        if (conversationIds.size() > 0) {
            for (final String conversationId : conversationIds) {
                refreshConversation(conversationId);
            }
            MessagingContentProvider.notifyConversationListChanged();
        }
    }

    /**
     * The name and avatar are recomputed inside a transaction. The three notifications are sent
     * after endTransaction, so observers query the committed state.
     */
    private static void refreshConversation(final String conversationId) {
        final DatabaseWrapper dbWrapper = Factory.get().getDatabase();
        dbWrapper.beginTransaction();
        try {
            updateConversationNameAndAvatar(dbWrapper, conversationId);
            dbWrapper.setTransactionSuccessful();
        } finally {
            dbWrapper.endTransaction();
        }

        MessagingContentProvider.notifyParticipantsChanged(conversationId);
        MessagingContentProvider.notifyMessagesChanged(conversationId);
        MessagingContentProvider.notifyConversationMetadataChanged(conversationId);
    }

    /**
     * Reads the message and routes its id, timestamp and text into one of three column sets. The
     * archive flag is tested first, then spam, otherwise inbox, so a message flagged both archive
     * and spam updates the archive columns. readMessage's result is dereferenced, so the message
     * must exist.
     */
    public static void updateConversationMetadataInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId,
            final String messageId, final String serviceCenter,
            final long receivedTimestamp) {
        final MessageData message = MessageOperations.readMessage(dbWrapper, messageId);

        final ContentValues values = new ContentValues();

        if (message.isArchive()) {
            values.put("archive_last_message_id", messageId);
            values.put("archive_sort_timestamp", receivedTimestamp);
            if (!TextUtils.isEmpty(serviceCenter)) {
                values.put("sms_service_center", serviceCenter);
            }
            // Archive and spam store only the text. The inbox path below also records the subject
            // and attachment preview.
            addArchiveSnippetTextToContentValues(message, values);


        } else if (message.isSpam()) {
            values.put("spam_last_message_id", messageId);
            values.put("spam_sort_timestamp", receivedTimestamp);
            if (!TextUtils.isEmpty(serviceCenter)) {
                values.put("sms_service_center", serviceCenter);
            }
            values.put("spam_text", message.getMessageText());

        } else {
            values.put("latest_message_id", messageId);
            values.put("sort_timestamp", receivedTimestamp);
            if (!TextUtils.isEmpty(serviceCenter)) {
                values.put("sms_service_center", serviceCenter);
            }
            addSnippetTextAndPreviewToContentValues(message, values);
        }

        // Updates the row only if the conversation exists.
        updateConversationRow(dbWrapper, conversationId, values);
    }

    /**
     * Move methods read these by position. Here 1 is the inbox sort timestamp, 2 the inbox snippet
     * and 3 the inbox latest message id.
     */
    public static final String[] FOLDER_PROJECTION_TO_ARCHIVE = {
            "_id",
            "sort_timestamp",
            "snippet_text",
            "latest_message_id",
    };

    /**
     * Position 4 is the inbox sort_timestamp, compared against the archive timestamp at 1 to
     * decide whether the archive snapshot replaces the inbox columns.
     */
    public static final String[] FOLDER_PROJECTION_FROM_ARCHIVE = {
            "_id",
            "archive_sort_timestamp",
            "archive_text",
            "archive_last_message_id",
            "sort_timestamp"
    };

    /**
     * Positions 4 and 5 give the name and destination used to build the blacklist rule when moving
     * to spam.
     */
    public static final String[] FOLDER_PROJECTION_TO_SPAM = {
            "_id",
            "sort_timestamp",
            "snippet_text",
            "latest_message_id",
            "name",
            "participant_normalized_destination"

    };

    /**
     * Mirrors FOLDER_PROJECTION_FROM_ARCHIVE with the spam columns; position 4 is again the inbox
     * sort_timestamp.
     */
    public static final String[] FOLDER_PROJECTION_FROM_SPAM = {
            "_id",
            "spam_sort_timestamp",
            "spam_text",
            "spam_last_message_id",
            "sort_timestamp"
    };

    /**
     * Copies the inbox snapshot into the archive columns, clears the inbox columns, then marks the
     * conversation's unflagged messages as archived. A null cursor or a missing row returns
     * without changes.
     */
    public static void moveToArchiveInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();
        Cursor cursor = dbWrapper.query("conversations",
                FOLDER_PROJECTION_TO_ARCHIVE,
                "_id=?",
                new String[] {conversationId}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            long conversationsSortTimestamp = cursor.getLong(1);
            String conversationsSnippetText = cursor.getString(2);

            values.put("archive_last_message_id", cursor.getLong(3));
            values.put("archive_text", conversationsSnippetText);
            values.put("archive_sort_timestamp", conversationsSortTimestamp);
            values.put("last_read_timestamp", 0);
            values.put("sort_timestamp", 0);
            values.put("snippet_text", "");

            // The archive columns are replaced only when the stored archive timestamp is older.
            // Inbox 2000 with archive 1500 updates everything; archive 2500 matches no row, and
            // the fallback below runs.
            boolean isReplaced = dbWrapper.update("conversations", values,
                    "(archive_sort_timestamp<"
                            + conversationsSortTimestamp + " ) AND _id=?",
                    new String[] {conversationId}) > 0;
            // Fallback keeps the newer archive snapshot and only clears the inbox columns;
            // last_read_timestamp is left as it is on this path.
            if (!isReplaced) {
                final ContentValues conversationValues = new ContentValues();
                conversationValues.put("sort_timestamp", 0);
                conversationValues.put("snippet_text", "");
                dbWrapper.update("conversations", conversationValues,
                        "_id=?",
                        new String[] {conversationId});
            }
            ContentValues messageValue = new ContentValues();
            messageValue.put("conversation_id", conversationId);
            messageValue.put("archive", 1);
            // Only messages that are neither archived nor spam are flagged, so spam messages stay
            // in spam.
            boolean isMessageReplaced = dbWrapper.update("messages", messageValue,
                    "(archive !=1 AND spam !=1 ) AND conversation_id=?",
                    new String[] {conversationId}) > 0;
            // Notifications are sent only when at least one message row changed.
            if (isMessageReplaced) {
                MessagingContentProvider.notifyMessagesChanged(conversationId);
                FlagLabelContentProvider.notifyAllLabelsChanged();
                FlagLabelContentProvider.notifyAllFlagsChanged();
            }

        } finally {
            CommonUtils.runIfNotNull(cursor, Cursor::close);
        }
    }

    /**
     * Clears the inbox sort timestamp and snippet; latest_message_id is left as it is.
     */
    public static void inboxEmptyInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();

        values.put("sort_timestamp", 0);
        values.put("snippet_text", "");

        dbWrapper.update("conversations", values,
                "_id=?",
                new String[] {conversationId});

        MessagingContentProvider.notifyMessagesChanged(conversationId);
    }

    /**
     * Archive counterpart of inboxEmptyInTransaction: clears the archive timestamp and text only.
     */
    public static void archiveEmptyInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();

        values.put("archive_sort_timestamp", 0);
        values.put("archive_text", "");

        dbWrapper.update("conversations", values,
                "_id=?",
                new String[] {conversationId});

        MessagingContentProvider.notifyMessagesChanged(conversationId);
    }

    /**
     * Spam counterpart of inboxEmptyInTransaction: clears the spam timestamp and text only.
     */
    public static void spamEmptyInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();

        values.put("spam_sort_timestamp", 0);
        values.put("spam_text", "");

        dbWrapper.update("conversations", values,
                "_id=?",
                new String[] {conversationId});

        MessagingContentProvider.notifyMessagesChanged(conversationId);
    }

    /**
     * Same flow as moveToArchiveInTransaction, using the spam columns and the spam flag. It also
     * queues a blacklist rule for the conversation's destination.
     */
    public static void moveToSpamInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();

        Cursor cursor = dbWrapper.query("conversations",
                FOLDER_PROJECTION_TO_SPAM,
                "_id=?",
                new String[] {conversationId}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            long conversationsSortTimestamp = cursor.getLong(1);
            String conversationsSnippetText = cursor.getString(2);
            long latestMessageId = cursor.getLong(3);
            String conversationsName = cursor.getString(4);
            String conversationsParticipants = cursor.getString(5);

            values.put("spam_last_message_id", latestMessageId);
            values.put("spam_text", conversationsSnippetText);
            values.put("spam_sort_timestamp", conversationsSortTimestamp);
            values.put("last_read_timestamp", 0);
            values.put("sort_timestamp", 0);
            values.put("snippet_text", "");

            // Spam columns are replaced only when the stored spam timestamp is older than the
            // inbox's. Otherwise the fallback below only clears the inbox columns.
            boolean isReplaced = dbWrapper.update("conversations", values,
                    "(spam_sort_timestamp<"
                            + conversationsSortTimestamp + " ) AND _id=?",
                    new String[] {conversationId}) > 0;
            if (!isReplaced) {
                final ContentValues conversationValues = new ContentValues();

                conversationValues.put("sort_timestamp", 0);
                conversationValues.put("snippet_text", "");

                dbWrapper.update("conversations", conversationValues,
                        "_id=?",
                        new String[] {conversationId});
            }
            ContentValues messageValue = new ContentValues();
            messageValue.put("conversation_id", conversationId);
            messageValue.put("spam", 1);

            // Messages already archived are not flagged as spam.
            boolean isMessageReplaced = dbWrapper.update("messages", messageValue,
                    "(archive !=1 AND spam !=1 ) AND conversation_id=?",
                    new String[] {conversationId}) > 0;
            if (isMessageReplaced) {
                MessagingContentProvider.notifyMessagesChanged(conversationId);
                FlagLabelContentProvider.notifyAllLabelsChanged();
                FlagLabelContentProvider.notifyAllFlagsChanged();
            }
            // Create a spam rule for this sender unless a rule with the same name exists
            RuleEntity rule = RuleEntity.create(conversationsName, RuleType.BLACK_RULE);
            rule.setSenderFilterType(FilterType.TYPE_EQUALS);
            FilterEntity senderFilter = FilterEntity.create(rule.getId(),
                    FieldType.FIELD_SENDER, conversationsParticipants);
            List<FilterEntity> senderFilters = new ArrayList<>();
            senderFilters.add(senderFilter);
            rule.setSenderFilters(senderFilters);

            // The check and the save run whenever getRulesOnce emits, through the rules provider
            // rather than dbWrapper. They are therefore not part of the caller's transaction.
            Factory.get().getRulesProvider().getRulesOnce()
                    .subscribe(ruleEntities -> {
                        boolean isRuleNotInDb = true;
                        for (RuleEntity ruleEntity : ruleEntities) {
                            // Duplicates are detected by exact rule name only, so an existing rule
                            // with the same name blocks the save even if its filters differ.
                            if (TextUtils.equals(rule.getName(), ruleEntity.getName())) {
                                isRuleNotInDb = false;
                            }
                        }
                        if (isRuleNotInDb) {
                            Factory.get().getRulesProvider().saveRule(rule)
                                    .compose(RxUtils.getCompletableWrap())
                                    .subscribe();
                        }
                    });
        } finally {
            CommonUtils.runIfNotNull(cursor, Cursor::close);
        }
    }

    /**
     * Clears the archive columns and, if the archive snapshot is newer than the inbox, promotes it
     * into the inbox columns. It then unflags archived, non-spam messages.
     */
    public static void moveFromArchiveInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();
        Cursor cursor = dbWrapper.query("conversations",
                FOLDER_PROJECTION_FROM_ARCHIVE,
                "_id=?",
                new String[] {conversationId}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            long conversationsSortTimestamp = cursor.getLong(1);
            String conversationSnippetText = cursor.getString(2);
            String conversationLastMessageId = cursor.getString(3);
            long inboxSortTimestamp = cursor.getLong(4);

            values.put("archive_text", "");
            values.put("archive_sort_timestamp", 0);
            values.put("archive_last_message_id", 0);

            // Archive 3000 with inbox 2000 copies the archive id, timestamp and snippet into the
            // inbox; archive 1000 with inbox 2000 leaves the inbox as it is.
            if (conversationsSortTimestamp > inboxSortTimestamp) {
                values.put("latest_message_id", conversationLastMessageId);
                values.put("sort_timestamp", conversationsSortTimestamp);
                values.put("snippet_text", conversationSnippetText);
            }
            // Guarded by the archive timestamp still equalling the value just read. When that
            // fails, the fallback writes the archive timestamp and snippet into the inbox columns
            // without comparing them against the inbox.
            boolean isReplaced = dbWrapper.update("conversations", values,
                    "archive_sort_timestamp=? AND _id=?",
                    new String[] {String.valueOf(conversationsSortTimestamp), conversationId}) > 0;
            if (!isReplaced) {
                final ContentValues conversationValues = new ContentValues();

                conversationValues.put("sort_timestamp",
                        conversationsSortTimestamp);
                conversationValues.put("snippet_text",
                        conversationSnippetText);

                dbWrapper.update("conversations",
                        conversationValues,
                        "_id=?",
                        new String[] {conversationId});
            }

            ContentValues messageValue = new ContentValues();
            messageValue.put("conversation_id", conversationId);
            messageValue.put("archive", 0);
            // Only archived messages that are not also spam return to the inbox.
            boolean isMessageReplaced = dbWrapper.update("messages", messageValue,
                    "(archive =1 AND spam !=1 ) AND conversation_id=?",
                    new String[] {conversationId}) > 0;
            if (isMessageReplaced) {
                MessagingContentProvider.notifyMessagesChanged(conversationId);
                FlagLabelContentProvider.notifyAllLabelsChanged();
                FlagLabelContentProvider.notifyAllFlagsChanged();
            }
        } finally {
            CommonUtils.runIfNotNull(cursor, Cursor::close);
        }
    }

    /**
     * Mirror of moveFromArchiveInTransaction for the spam columns and the spam flag.
     */
    public static void moveFromSpamInTransaction(
            final DatabaseWrapper dbWrapper, final String conversationId) {
        final ContentValues values = new ContentValues();
        Cursor cursor = dbWrapper.query("conversations",
                FOLDER_PROJECTION_FROM_SPAM,
                "_id=?",
                new String[] {conversationId}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            long conversationsSortTimestamp = cursor.getLong(1);
            String conversationSnippetText = cursor.getString(2);
            String conversationLastMessageId = cursor.getString(3);
            long inboxSortTimestamp = cursor.getLong(4);

            values.put("spam_text", "");
            values.put("spam_sort_timestamp", 0);
            values.put("spam_last_message_id", 0);

            // Spam 3000 with inbox 2000 promotes the spam snapshot; spam 1000 with inbox 2000
            // keeps the inbox values.
            if (conversationsSortTimestamp > inboxSortTimestamp) {
                values.put("latest_message_id", conversationLastMessageId);
                values.put("sort_timestamp", conversationsSortTimestamp);
                values.put("snippet_text", conversationSnippetText);

            }
            boolean isReplaced = dbWrapper.update("conversations", values,
                    "spam_sort_timestamp=? AND _id=?",
                    new String[] {String.valueOf(conversationsSortTimestamp), conversationId}) > 0;
            if (!isReplaced) {
                final ContentValues conversationValues = new ContentValues();

                conversationValues.put("sort_timestamp",
                        conversationsSortTimestamp);
                conversationValues.put("snippet_text",
                        conversationSnippetText);

                dbWrapper.update("conversations",
                        conversationValues,
                        "_id=?",
                        new String[] {conversationId});
            }

            ContentValues messageValue = new ContentValues();
            messageValue.put("conversation_id", conversationId);
            messageValue.put("spam", 0);
            // Messages flagged both spam and archive are left flagged.
            boolean isMessageReplaced = dbWrapper.update("messages", messageValue,
                    "(spam =1 AND archive !=1 ) AND conversation_id=?",
                    new String[] {conversationId}) > 0;
            if (isMessageReplaced) {
                MessagingContentProvider.notifyMessagesChanged(conversationId);
                FlagLabelContentProvider.notifyAllLabelsChanged();
                FlagLabelContentProvider.notifyAllFlagsChanged();
            }
        } finally {
            CommonUtils.runIfNotNull(cursor, Cursor::close);
        }
    }

    /**
     * Delete the conversation from the local database. Note: This does not
     * delete from telephony db.
     */
    public static boolean deleteConversation(final DatabaseWrapper dbWrapper,
                                             final String conversationId) {
        // Messages are deleted before the conversation, in one transaction. The result is true
        // only if the conversation row itself was removed.
        boolean conversationDeleted = false;
        dbWrapper.beginTransaction();
        try {
            // First delete all messages from this conversation
            dbWrapper.delete("messages",
                    "conversation_id=?", new String[] {conversationId});
            // Then delete the conversation itself
            final int count = dbWrapper.delete("conversations",
                    "_id=?",
                    new String[] {conversationId});
            if (count > 0) {
                conversationDeleted = true;
            }
            dbWrapper.setTransactionSuccessful();
        } finally {
            dbWrapper.endTransaction();
        }
        return conversationDeleted;
    }

    /**
     * Delete the selected thread from telephony and return the number of rows deleted.
     */
    public static int deleteThread(final long threadId){
        // Works on the telephony provider through the application ContentResolver, independent of
        // the local database. It returns the provider's count of deleted rows.
        final ContentResolver resolver =
                Factory.get().getApplicationContext().getContentResolver();

        return resolver.delete(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId),
                null, null);
    }




    /**
     * Helper method to update the conversation's snippet text and preview info.
     */
    static void addSnippetTextAndPreviewToContentValues(final MessageData message,
                                                        final ContentValues values) {
        // The snippet is the message text and the subject is the MMS subject; both may be
        // overwritten with null.
        values.put("snippet_text", message.getMessageText());
        values.put("subject_text", message.getMmsSubject());

        String previewContentType = null;
        String previewContentUri = null;
        // Update the preview uri and type w/ the first attachment, if there is one.
        for (final MessagePartData part : message.getParts()) {
            if (part.isAttachment() &&
                    ContentType.isConversationListPreviewableType(part.getContentType())) {
                previewContentUri = part.getContentUri().toString();
                previewContentType = part.getContentType();
                break;
            }
        }
        values.put("preview_content_type", previewContentType);
        values.put("preview_uri", previewContentUri);
    }

    /**
     * The archive snapshot keeps only the text; no subject or preview is stored.
     */
    static void addArchiveSnippetTextToContentValues(final MessageData message,
                                                     final ContentValues values) {
        values.put("archive_text", message.getMessageText());
    }


    /**
     * Thin wrapper that drops the boolean result of updateConversationRowIfExists.
     */
    public static void updateConversationRow(DatabaseWrapper dbWrapper, String conversationId,
                                             ContentValues values) {
        updateConversationRowIfExists(dbWrapper, conversationId, values);
    }
}

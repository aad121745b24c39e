/*
 * The action reads the stored message and, when it has a telephony copy, deletes that copy, only
 * logging a failure. One transaction then deletes the local row and checks whether the message's
 * own folder (spam, archive, or inbox where both flags are 0) still holds anything. If it does,
 * the conversation metadata is refreshed; if not, that folder's state is cleared. In every branch
 * an empty conversation is deleted. Notifications go out after commit, and the conversation list
 * is refreshed only when the conversation itself was removed.
 */
package com.brabetia.spamhound.datamodel.action;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.datamodel.operations.MessageOperations;
import com.brabetia.spamhound.util.LogUtil;

/**
 * Deletes one message from the telephony provider and the local database and refreshes its
 * conversation: the folder it leaves empty is cleared, and an empty conversation is deleted.
 */
public class DeleteMessageAction extends Action {
    private static final String TAG = DeleteMessageAction.class.getSimpleName();
    private static final String KEY_MESSAGE_ID = "message_id";

    public static void deleteMessage(final String messageId) {
        new DeleteMessageAction(messageId).start();
    }

    private DeleteMessageAction(final String messageId) {
        actionParameters.putString(KEY_MESSAGE_ID, messageId);
    }

    @Override
    protected Bundle executeAction() {
        final String messageId = actionParameters.getString(KEY_MESSAGE_ID);
        final DatabaseWrapper db = Factory.get().getDatabase();
        final MessageData message = MessageOperations.readMessage(db, messageId);
        // An unknown id, for example a message already deleted by an earlier run, ends the action
        // with no changes.
        if (message == null) {
            return null;
        }
        final String conversationId = message.getConversationId();
        // Only messages that have a telephony uri have a telephony row to delete.
        if (message.getSmsMessageUri() != null) {
            try {
                MessageOperations.deleteMessageFromTelephony(message.getSmsMessageUri());
            } catch (final Exception e) {
                LogUtil.e(TAG, "deleting " + message.getSmsMessageUri() + " failed", e);
            }
        }
        boolean conversationDeleted = false;
        db.beginTransaction();
        try {
            MessageOperations.deleteMessage(db, messageId);
            // The folder comes from the message's own flags, with spam checked first. For example,
            // an archived non-spam message gives "archive=1".
            final String folder = message.isSpam() ? "spam=1"
                    : message.isArchive() ? "archive=1" : "spam=0 AND archive=0";
            final Cursor left = db.query("messages", new String[] {"_id"},
                    "conversation_id=? AND " + folder, new String[] {conversationId}, null,
                    null, null, "1");
            final boolean folderEmpty;
            try {
                folderEmpty = left.getCount() == 0;
            } finally {
                left.close();
            }
            if (!folderEmpty) {
                // Other messages remain in the folder, so the conversation's metadata is refreshed
                // instead of the folder being cleared.
                ConversationOperations.maybeRefreshConversationMetadataInTransaction(db,
                        conversationId, messageId);
            } else if (message.isSpam()) {
                ConversationOperations.spamEmptyInTransaction(db, conversationId);
            } else if (message.isArchive()) {
                ConversationOperations.archiveEmptyInTransaction(db, conversationId);
            } else {
                ConversationOperations.inboxEmptyInTransaction(db, conversationId);
            }
            // This runs after every branch, so a conversation emptied by this delete is removed in
            // the same transaction.
            conversationDeleted = ConversationOperations.deleteConversationIfEmtpy(db,
                    conversationId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notified only after endTransaction, so observers read the committed state.
        MessagingContentProvider.notifyMessagesChanged(conversationId);
        if (conversationDeleted) {
            MessagingContentProvider.notifyConversationListChanged();
        }
        FlagLabelContentProvider.notifyAllLabelsChanged();
        FlagLabelContentProvider.notifyAllFlagsChanged();
        return null;
    }

    private DeleteMessageAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DeleteMessageAction> CREATOR =
            new Parcelable.Creator<DeleteMessageAction>() {
        @Override
        public DeleteMessageAction createFromParcel(final Parcel in) {
            return new DeleteMessageAction(in);
        }

        @Override
        public DeleteMessageAction[] newArray(final int size) {
            return new DeleteMessageAction[size];
        }
    };
}

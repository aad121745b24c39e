/*
 * The action picks one of two paths. In the inbox path, it deletes the telephony thread and then
 * the local conversation. In the folder path, it deletes the telephony copy of each spam or
 * archived message one by one. One transaction then removes those local rows, clears the folder
 * state and deletes the conversation if it is now empty. Only then is the whole telephony thread
 * deleted. Either path ends by refreshing the conversation list, labels, flags and the
 * conversation's notification.
 */
package com.brabetia.spamhound.datamodel.action;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.datamodel.operations.MessageOperations;
import com.brabetia.spamhound.services.NotificationService;
import com.brabetia.spamhound.util.LogUtil;

/**
 * Deletes a conversation shown in the inbox with its telephony thread, or only its spam or
 * archived messages when deleted from that folder; a conversation left without messages goes
 * too.
 */
public class DeleteConversationAction extends Action {
    private static final String TAG = DeleteConversationAction.class.getSimpleName();
    /**
     * The parameters are stored in actionParameters so the action can still be rebuilt after being
     * parcelled.
     */
    private static final String KEY_CONVERSATION_ID = "conversation_id";
    private static final String KEY_IS_SPAM = "is_spam";
    private static final String KEY_IS_ARCHIVE = "is_archive";

    public static void deleteConversation(final String conversationId, final boolean isSpam,
            final boolean isArchive) {
        new DeleteConversationAction(conversationId, isSpam, isArchive).start();
    }

    private DeleteConversationAction(final String conversationId, final boolean isSpam,
            final boolean isArchive) {
        actionParameters.putString(KEY_CONVERSATION_ID, conversationId);
        actionParameters.putBoolean(KEY_IS_SPAM, isSpam);
        actionParameters.putBoolean(KEY_IS_ARCHIVE, isArchive);
    }

    @Override
    protected Bundle executeAction() {
        final String conversationId = actionParameters.getString(KEY_CONVERSATION_ID);
        final boolean isSpam = actionParameters.getBoolean(KEY_IS_SPAM);
        final boolean isArchive = actionParameters.getBoolean(KEY_IS_ARCHIVE);
        final DatabaseWrapper db = Factory.get().getDatabase();
        // The thread id is read before anything is deleted, because the local conversation row may
        // be gone afterwards.
        final long threadId = ConversationOperations.getThreadId(db, conversationId);

        boolean conversationDeleted;
        // Both flags false means inbox mode. If both are true, the spam branch wins at the folder
        // choice below.
        if (!isSpam && !isArchive) {
            deleteThread(threadId);
            conversationDeleted = ConversationOperations.deleteConversation(db, conversationId);
        } else {
            // The clause is one of two string literals, so concatenating it into the SQL carries
            // no caller text.
            final String folder = isSpam ? "spam=1" : "archive=1";
            final Cursor cursor = db.query("messages", new String[] {"sms_message_uri"},
                    "conversation_id=? AND " + folder + " AND sms_message_uri IS NOT NULL",
                    new String[] {conversationId}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    // The try is per message, so one failed telephony delete does not stop the
                    // rest. Local rows are deleted either way.
                    try {
                        MessageOperations.deleteMessageFromTelephony(
                                Uri.parse(cursor.getString(0)));
                    } catch (final Exception e) {
                        LogUtil.e(TAG, "deleting " + cursor.getString(0) + " failed", e);
                    }
                }
            } finally {
                cursor.close();
            }
            // The local delete, clearing the folder state and the emptiness check commit together
            // or not at all.
            db.beginTransaction();
            try {
                db.delete("messages", "conversation_id=? AND " + folder,
                        new String[] {conversationId});
                if (isSpam) {
                    ConversationOperations.spamEmptyInTransaction(db, conversationId);
                } else {
                    ConversationOperations.archiveEmptyInTransaction(db, conversationId);
                }
                conversationDeleted = ConversationOperations.deleteConversationIfEmtpy(db,
                        conversationId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The telephony thread goes only with the whole conversation; otherwise it still holds
            // the conversation's remaining messages.
            if (conversationDeleted) {
                deleteThread(threadId);
            }
        }
        MessagingContentProvider.notifyConversationListChanged();
        FlagLabelContentProvider.notifyAllLabelsChanged();
        FlagLabelContentProvider.notifyAllFlagsChanged();
        NotificationService.updateNotification(conversationId);
        return null;
    }

    private static void deleteThread(final long threadId) {
        // deleteThread treats -1 as no linked thread and does nothing.
        if (threadId == -1) {
            return;
        }
        try {
            ConversationOperations.deleteThread(threadId);
        } catch (final Exception e) {
            LogUtil.e(TAG, "deleting thread " + threadId + " failed", e);
        }
    }

    private DeleteConversationAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DeleteConversationAction> CREATOR =
            new Parcelable.Creator<DeleteConversationAction>() {
        @Override
        public DeleteConversationAction createFromParcel(final Parcel in) {
            return new DeleteConversationAction(in);
        }

        @Override
        public DeleteConversationAction[] newArray(final int size) {
            return new DeleteConversationAction[size];
        }
    };
}

/*
 * Marks the messages of one conversation as read and seen, as a background action. markAsRead
 * stores the conversation id and the spam and archive flags in the actionParameters Bundle and
 * calls start(). executeAction reads them back with the same keys. It updates the platform SMS
 * read status for the conversation's thread when a thread id is found, then updates the local
 * messages table in one transaction and refreshes the notification. CREATOR and the Parcel
 * constructor let the action be rebuilt from a Parcel.
 */
package com.brabetia.spamhound.datamodel.action;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.services.NotificationService;
import com.brabetia.spamhound.util.MmsUtils;

/**
 * Action to set all messages in specified conversation as read/seen.
 */
public class MarkAsReadAction extends Action implements Parcelable {

    private static final String TAG = "SpamHound";
    private static final String KEY_CONVERSATION_ID = "conversation_id";
    private static final String KEY_IS_ARCHIVE = "is_archive";
    private static final String KEY_IS_SPAM = "is_spam";

    /**
     * Called only by CREATOR, and passes the parcel to the base class.
     */
    private MarkAsReadAction(Parcel in) {
        super(in);
    }

    /**
     * Marks all messages in specified conversation as read/seen.
     *
     * @param conversationId id of conversation to mark messages as read
     * @param isArchive whether only archived messages are marked
     * @param isSpam whether only spam messages are marked
     */
    public static void markAsRead(String conversationId, boolean isArchive,
            boolean isSpam) {
        // The parameters are put into actionParameters before start(), so executeAction can read
        // them back with the same keys.
        new MarkAsReadAction(conversationId, isArchive, isSpam).start();
    }

    private MarkAsReadAction(String conversationId, boolean isArchive,
            boolean isSpam) {
        super();

        actionParameters.putString(KEY_CONVERSATION_ID, conversationId);
        actionParameters.putBoolean(KEY_IS_ARCHIVE, isArchive);
        actionParameters.putBoolean(KEY_IS_SPAM, isSpam);
    }

    @Override
    protected Bundle executeAction() {
        String conversationId = actionParameters.getString(KEY_CONVERSATION_ID);
        // The flags become 1 or 0 because they are bound as string arguments against the spam and
        // archive columns. False selects only rows whose column is 0, so a message is matched only
        // when both flags agree exactly.
        int isArchive = actionParameters.getBoolean(KEY_IS_ARCHIVE) ? 1 : 0;
        int isSpam = actionParameters.getBoolean(KEY_IS_SPAM) ? 1 : 0;
        final DatabaseWrapper database = Factory.get().getDatabase();
        long threadId = ConversationOperations.getThreadId(database,
        		conversationId);
        // A thread id of -1 skips only the platform SMS update; the local table update below runs
        // either way.
        if(threadId != -1){
        	MmsUtils.updateSmsReadStatus(threadId, Long.MAX_VALUE);
        }
        database.beginTransaction();
        try {
            ContentValues mmsValues = new ContentValues();
            mmsValues.put("conversation_id", conversationId);
            mmsValues.put("read", 1);
            mmsValues.put("seen", 1);
            // Only rows that are not already both read and seen match, so rows counts real
            // changes. For example, three messages with one unread, all with spam=0 and archive=0,
            // and both flags false give rows=1.
            int rows = database.update("messages", mmsValues,
                    "(read !=1 OR seen !=1 ) AND " + "conversation_id=? AND "
                            + "spam =? AND " + "archive=? ",
                    new String[] { conversationId, String.valueOf(isSpam),
                            String.valueOf(isArchive) });
            // Listeners are notified only when at least one row changed, and this happens before
            // the transaction is marked successful.
            if (rows > 0) {
                MessagingContentProvider.notifyMessagesChanged(conversationId);
                FlagLabelContentProvider.notifyAllLabelsChanged();
                FlagLabelContentProvider.notifyAllFlagsChanged();
            }
            // This is reached only if nothing above threw; the finally block ends the transaction
            // in every case.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction has ended, whether or not any row changed.
        NotificationService.updateNotification(conversationId);

        return null;
    }

    /**
     * Rebuilds the action from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<MarkAsReadAction> CREATOR = new Parcelable.Creator<MarkAsReadAction>() {
        @Override
        public MarkAsReadAction createFromParcel(Parcel in) {
            return new MarkAsReadAction(in);
        }

        @Override
        public MarkAsReadAction[] newArray(int size) {
            return new MarkAsReadAction[size];
        }
    };
}

/*
 * Takes one conversation out of the archive as a background action. unMarkAsArchived stores the
 * conversation id under KEY_CONVERSATION_ID and calls start(). executeAction reads the id back and
 * hands the database work to ConversationOperations.moveFromArchiveInTransaction, then refreshes
 * that conversation's notification. CREATOR and the private Parcel constructor rebuild the action
 * from a Parcel.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.services.NotificationService;

/**
 * Action to remove specified conversation from archive.
 */
public class MoveFromArchiveAction extends Action implements Parcelable {

    private static final String TAG = "SpamHound";

    private static final String KEY_CONVERSATION_ID = "conversation_id";

    /**
     * Called only by CREATOR, and passes the parcel to the base class.
     */
    private MoveFromArchiveAction(Parcel in) {
        super(in);
    }

    /**
     * Removes specified conversation from archive.
     *
     * @param conversationId id of conversation to move from archive
     */
    public static void unMarkAsArchived(String conversationId) {

        // The id must be stored before start() because executeAction reads it only from
        // actionParameters.
        new MoveFromArchiveAction(conversationId).start();
    }

    private MoveFromArchiveAction(String conversationId) {
        super();

        actionParameters.putString(KEY_CONVERSATION_ID, conversationId);
    }

    @Override
    protected Bundle executeAction() {

        String conversationId = actionParameters.getString(KEY_CONVERSATION_ID);

        // The database step runs before the notification refresh, so the refresh sees the updated
        // archive state.
        final DatabaseWrapper database = Factory.get().getDatabase();
        ConversationOperations.moveFromArchiveInTransaction(database,
                conversationId);

        NotificationService.updateNotification(conversationId);

        return null;
    }

    /**
     * Creates instances from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<MoveFromArchiveAction> CREATOR = new Parcelable.Creator<MoveFromArchiveAction>() {
        @Override
        public MoveFromArchiveAction createFromParcel(Parcel in) {
            return new MoveFromArchiveAction(in);
        }

        @Override
        public MoveFromArchiveAction[] newArray(int size) {
            return new MoveFromArchiveAction[size];
        }
    };
}

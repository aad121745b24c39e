/*
 * Moves one conversation into the archive as a background action. markAsArchived stores the
 * conversation id in actionParameters and calls start(). executeAction reads the id back and
 * delegates the database work to ConversationOperations.moveToArchiveInTransaction, then refreshes
 * that conversation's notification. CREATOR and the private Parcel constructor let the action be
 * recreated from a Parcel.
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
 * Action to move specified conversation to archive.
 */
public class MoveToArchiveAction extends Action implements Parcelable {

    private static final String TAG = "SpamHound";

    private static final String KEY_CONVERSATION_ID = "conversation_id";

    /**
     * Called only by CREATOR, and hands the parcel to the base class.
     */
    private MoveToArchiveAction(Parcel in) {
        super(in);
    }

    /**
     * Moves specified conversation to archive.
     *
     * @param conversationId id of conversation to move to archive
     */
    public static void markAsArchived(String conversationId) {
        // The constructor stores the id before start(), because executeAction reads it only from
        // actionParameters.
        new MoveToArchiveAction(conversationId).start();
    }

    private MoveToArchiveAction(String conversationId) {
        super();

        actionParameters.putString(KEY_CONVERSATION_ID, conversationId);
    }

    @Override
    protected Bundle executeAction() {

        String conversationId = actionParameters.getString(KEY_CONVERSATION_ID);

        // The archive move finishes before updateNotification, so the notification sees the
        // conversation already archived.
        final DatabaseWrapper database = Factory.get().getDatabase();
        ConversationOperations.moveToArchiveInTransaction(database,
                conversationId);

        NotificationService.updateNotification(conversationId);

        return null;
    }

    /**
     * Recreates the action from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<MoveToArchiveAction> CREATOR = new Parcelable.Creator<MoveToArchiveAction>() {
        @Override
        public MoveToArchiveAction createFromParcel(Parcel in) {
            return new MoveToArchiveAction(in);
        }

        @Override
        public MoveToArchiveAction[] newArray(int size) {
            return new MoveToArchiveAction[size];
        }
    };
}

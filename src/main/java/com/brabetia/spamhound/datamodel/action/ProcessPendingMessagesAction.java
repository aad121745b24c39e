/*
 * Finds the one outgoing message still marked as sending that has the earliest received time, and
 * hands its id to ResendMessageAction, which runs as an action of its own. The query is limited to
 * one row, so each run resends at most one message.
 */
package com.brabetia.spamhound.datamodel.action;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.data.MessageData;

/**
 * At start-up, sends the oldest outgoing message that was left unsent, e.g. when the app was
 * stopped while sending.
 */
public class ProcessPendingMessagesAction extends Action {

    public static void processFirstPendingMessage() {
        new ProcessPendingMessagesAction().start();
    }

    private ProcessPendingMessagesAction() {
    }

    @Override
    protected Bundle executeAction() {
        // Sorting on received_timestamp ascending with a limit of "1" picks the oldest pending
        // message. When two rows have the same time, the database decides which one comes first.
        final Cursor cursor = Factory.get().getDatabase().query("messages",
                new String[] {"_id"}, "message_status=?",
                new String[] {Integer.toString(MessageData.STATUS_OUTGOING_SENDING)}, null, null,
                "received_timestamp ASC", "1");
        try {
            // An empty cursor means no message was left in the sending state, and the run ends
            // with no effect.
            if (cursor.moveToFirst()) {
                ResendMessageAction.resendMessage(cursor.getString(0));
            }
        } finally {
            // The close is in the finally block, so the cursor is released even when starting the
            // resend throws.
            cursor.close();
        }
        return null;
    }

    /**
     * Used by CREATOR to rebuild the action from a parcel.
     */
    private ProcessPendingMessagesAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ProcessPendingMessagesAction> CREATOR =
            new Parcelable.Creator<ProcessPendingMessagesAction>() {
        @Override
        public ProcessPendingMessagesAction createFromParcel(final Parcel in) {
            return new ProcessPendingMessagesAction(in);
        }

        @Override
        public ProcessPendingMessagesAction[] newArray(final int size) {
            return new ProcessPendingMessagesAction[size];
        }
    };
}

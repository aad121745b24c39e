/*
 * Puts a stored outgoing message back into the sending state and sends it as an SMS again. The id
 * given to resendMessage is kept in actionParameters. When the action runs, it reads the message,
 * marks it as sending and notifies observers of the conversation. It then looks up the sending
 * self participant and the conversation's recipients and passes all of them to
 * InsertNewMessageAction.sendSms.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.operations.MessageOperations;
import com.brabetia.spamhound.datamodel.operations.ParticipantOperations;

/**
 * Sends a stored outgoing message again, e.g. one that failed.
 */
public class ResendMessageAction extends Action {
    private static final String KEY_MESSAGE_ID = "message_id";

    public static void resendMessage(final String messageId) {
        new ResendMessageAction(messageId).start();
    }

    private ResendMessageAction(final String messageId) {
        actionParameters.putString(KEY_MESSAGE_ID, messageId);
    }

    @Override
    protected Bundle executeAction() {
        final DatabaseWrapper db = Factory.get().getDatabase();
        final MessageData message = MessageOperations.readMessage(db,
                actionParameters.getString(KEY_MESSAGE_ID));
        // A message id that no longer exists, or that belongs to a received message, makes the run
        // end quietly with no change.
        if (message == null || message.isIncoming()) {
            return null;
        }
        // The status is set before sending. If the app stops before the send finishes, the row is
        // still in the sending state, which is the state ProcessPendingMessagesAction looks for.
        MessageOperations.updateMessageStatus(db, message.getMessageId(),
                MessageData.STATUS_OUTGOING_SENDING, null);
        // Observers refresh the conversation so the message shows as sending again.
        MessagingContentProvider.notifyMessagesChanged(message.getConversationId());
        final ParticipantData self = ParticipantOperations.getExistingParticipant(db,
                message.getSelfId());
        // When no self participant is stored for the message, -1 is passed as the subscription id.
        InsertNewMessageAction.sendSms(message, self == null ? -1 : self.getSubId(),
                InsertNewMessageAction.getRecipients(db, message.getConversationId()));
        return null;
    }

    private ResendMessageAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ResendMessageAction> CREATOR =
            new Parcelable.Creator<ResendMessageAction>() {
        @Override
        public ResendMessageAction createFromParcel(final Parcel in) {
            return new ResendMessageAction(in);
        }

        @Override
        public ResendMessageAction[] newArray(final int size) {
            return new ResendMessageAction[size];
        }
    };
}

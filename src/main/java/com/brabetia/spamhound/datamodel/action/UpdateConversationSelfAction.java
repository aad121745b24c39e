/*
 * Stores which self participant a conversation uses by writing the given id into the conversation
 * row's current_self_id column. Both ids are put into actionParameters when the action is built
 * and read back when it runs. Observers of the conversation's metadata are notified only when the
 * row was actually updated.
 */
package com.brabetia.spamhound.datamodel.action;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;

/**
 * Sets the self participant (the SIM) a conversation sends from.
 */
public class UpdateConversationSelfAction extends Action {
    private static final String KEY_CONVERSATION_ID = "conversation_id";
    private static final String KEY_SELF_ID = "self_id";

    public static void updateConversationSelf(final String conversationId,
            final String selfParticipantId) {
        new UpdateConversationSelfAction(conversationId, selfParticipantId).start();
    }

    private UpdateConversationSelfAction(final String conversationId,
            final String selfParticipantId) {
        actionParameters.putString(KEY_CONVERSATION_ID, conversationId);
        actionParameters.putString(KEY_SELF_ID, selfParticipantId);
    }

    @Override
    protected Bundle executeAction() {
        final String conversationId = actionParameters.getString(KEY_CONVERSATION_ID);
        final ContentValues values = new ContentValues();
        // A null self id is stored as a null column value.
        values.put("current_self_id", actionParameters.getString(KEY_SELF_ID));
        // The update is applied only if a row with this id exists. For a deleted or unknown
        // conversation it reports false, no notification is sent and nothing is refreshed.
        if (ConversationOperations.updateConversationRowIfExists(Factory.get().getDatabase(),
                conversationId, values)) {
            MessagingContentProvider.notifyConversationMetadataChanged(conversationId);
        }
        return null;
    }

    /**
     * Used by CREATOR to rebuild the action from a parcel.
     */
    private UpdateConversationSelfAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UpdateConversationSelfAction> CREATOR =
            new Parcelable.Creator<UpdateConversationSelfAction>() {
        @Override
        public UpdateConversationSelfAction createFromParcel(final Parcel in) {
            return new UpdateConversationSelfAction(in);
        }

        @Override
        public UpdateConversationSelfAction[] newArray(final int size) {
            return new UpdateConversationSelfAction[size];
        }
    };
}

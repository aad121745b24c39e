/*
 * Removes every label from a list of conversations as a background Action. clearLabels builds and
 * starts the action, and the ids are kept in actionParameters as an ArrayList. executeAction
 * clears each conversation in turn, waiting for each provider call, then sends a metadata change
 * for each conversation and one change for all labels.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelsDataProvider;

import java.util.ArrayList;

public class ClearLabelsInConversationsAction extends Action {
    private static final String KEY_CONVERSATION_IDS = "conversation_ids";

    private static final String EXTRA_CONVERSATION_IDS = "extra_conversations";

    public static void clearLabels(final ArrayList<String> conversationIds) {
        final ClearLabelsInConversationsAction action = new ClearLabelsInConversationsAction(conversationIds);
        action.start();
    }

    public ClearLabelsInConversationsAction(final ArrayList<String> conversationIds) {
        // Stored as a string ArrayList, so executeAction must read it back with getStringArrayList
        // under the same key.
        actionParameters.putStringArrayList(KEY_CONVERSATION_IDS, conversationIds);
    }

    @Override
    protected Bundle executeAction() {
        final ArrayList<String> conversations = actionParameters.getStringArrayList(KEY_CONVERSATION_IDS);

        // A missing list skips the clearing and the per-conversation notifications, but
        // notifyAllLabelsChanged below still runs.
        if (conversations != null) {
            final ConversationLabelsDataProvider conversationLabelsProvider = Factory.get().getConversationLabelsProvider();

            for (final String conversationId: conversations) {
                 // Each clear is awaited, so conversations are cleared one at a time, in list
                 // order, before any notification.
                 conversationLabelsProvider.clearConversationLabels(conversationId).blockingAwait();
            }

            final Bundle response = new Bundle();
            response.putStringArrayList(EXTRA_CONVERSATION_IDS, conversations);

            // Sent after all clears finish, so observers of each conversation see the labels
            // already removed.
            for (String conversation : conversations) {
                MessagingContentProvider.notifyConversationMetadataChanged(conversation);
            }
        }

        FlagLabelContentProvider.notifyAllLabelsChanged();

        return null;
    }

    private ClearLabelsInConversationsAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ClearLabelsInConversationsAction> CREATOR
            = new Parcelable.Creator<ClearLabelsInConversationsAction>() {
        @Override
        public ClearLabelsInConversationsAction createFromParcel(Parcel in) {
            return new ClearLabelsInConversationsAction(in);
        }

        @Override
        public ClearLabelsInConversationsAction[] newArray(int size) {
            return new ClearLabelsInConversationsAction[size];
        }
    };
}

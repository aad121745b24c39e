/*
 * Stores a set of label ids on one or more conversations as a background Action and then tells
 * observers what changed. The static helpers build the action and start it; the conversation and
 * label ids travel in actionParameters as string arrays, and executeAction reads them back later.
 * With several conversations the labels are added to each one, while a single conversation has its
 * labels replaced. Each provider write is awaited before the next starts, and only after all of
 * them are done are the per-conversation and all-label change notifications sent.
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
import java.util.List;

public class ChangeConversationLabelsAction extends Action {
    private static final String KEY_CONVERSATION_LIST = "conversation_list";
    private static final String KEY_LABEL_IDS = "label_ids";

    private static final String EXTRA_CHANGED_CONVERSATIONS = "extra_conversations";

    /**
     * Picks the action by input: one conversation with an empty label list becomes a clear action,
     * and every other case becomes a ChangeConversationLabelsAction.
     */
    public static void addLabelsToConversations(final ArrayList<String> conversationIds,
                                                final List<String> labelIds) {
        Action action;

        // a single conversation with no labels to set just gets its labels cleared
        if (conversationIds.size() == 1 && labelIds.isEmpty()) {
            action = new ClearLabelsInConversationsAction(conversationIds);
        } else {
            action = new ChangeConversationLabelsAction(conversationIds, labelIds);
        }
        action.start();
    }

    /**
     * Always builds a ChangeConversationLabelsAction, even for an empty label list, so the
     * single-conversation replace path in executeAction runs instead of the clear action.
     */
    public static void addLabelsToConversations(final String conversationId,
                                                final List<String> labelIds) {
        final ArrayList<String> list = new ArrayList<String>();
        list.add(conversationId);
        final ChangeConversationLabelsAction action = new ChangeConversationLabelsAction(list, labelIds);
        action.start();
    }

    public ChangeConversationLabelsAction(final ArrayList<String> conversationIds,
                                          final List<String> labelIds) {
        // Both lists are copied into string arrays in the parameter bundle, so the same keys must
        // be used to read them in executeAction.
        actionParameters.putStringArray(KEY_CONVERSATION_LIST, conversationIds.toArray(new String[0]));
        actionParameters.putStringArray(KEY_LABEL_IDS, labelIds.toArray(new String[0]));
    }

    @Override
    protected Bundle executeAction() {
        final String[] conversations = actionParameters.getStringArray(KEY_CONVERSATION_LIST);
        final String[] labels = actionParameters.getStringArray(KEY_LABEL_IDS);
        // If either array is missing, no writes and no per-conversation notifications happen, but
        // the all-labels notification below still fires.
        if (conversations != null && labels != null) {
            final ConversationLabelsDataProvider conversationLabelsProvider = Factory.get().getConversationLabelsProvider();

            // More than one id adds labels and keeps existing ones, while exactly one id replaces
            // them; for example, 3 conversations plus label A gain A each, but a single
            // conversation ends up with exactly the given labels.
            if (conversations.length > 1) {
                for (final String conversationId : conversations) {
                    // blockingAwait makes each write finish before the next one starts and before
                    // any notification is sent.
                    conversationLabelsProvider.addConversationLabels(conversationId, labels).blockingAwait();
                }
            } else {
                for (final String conversationId : conversations) {
                    conversationLabelsProvider.replaceConversationLabels(conversationId, labels).blockingAwait();
                }
            }

            // Notifies only after every write has finished, so observers reload data that is
            // already stored.
            for (String conversation : conversations) {
                MessagingContentProvider.notifyConversationMetadataChanged(conversation);
            }
        }

        FlagLabelContentProvider.notifyAllLabelsChanged();

        return null;
    }

    private ChangeConversationLabelsAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ChangeConversationLabelsAction> CREATOR
            = new Parcelable.Creator<ChangeConversationLabelsAction>() {
        @Override
        public ChangeConversationLabelsAction createFromParcel(Parcel in) {
            return new ChangeConversationLabelsAction(in);
        }

        @Override
        public ChangeConversationLabelsAction[] newArray(int size) {
            return new ChangeConversationLabelsAction[size];
        }
    };
}

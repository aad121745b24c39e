/*
 * Deletes one label as a background Action and refreshes whatever showed it. deleteLabel builds
 * the action and starts it, passing the label id through actionParameters. executeAction first
 * collects the ids of conversations carrying the label, then deletes the label, waiting for both
 * calls. It then notifies each of those conversations and finally all label observers.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.new_data.label_conversations.local.ConversationLabelsDataProvider;
import com.brabetia.spamhound.util.CommonUtils;

import java.util.List;

public class DeleteLabelAction extends Action {
    private static final String KEY_LABEL_ID = "label_id";
    private static final String TAG = "SpamHound";

    public static void deleteLabel(final String labelId) {
        final DeleteLabelAction action = new DeleteLabelAction(labelId);
        action.start();
    }

    public DeleteLabelAction(final String labelId) {
        actionParameters.putString(KEY_LABEL_ID, labelId);
    }

    @Override
    protected Bundle executeAction() {
        final String labelId = actionParameters.getString(KEY_LABEL_ID);

        ConversationLabelsDataProvider conversationLabelsProvider = Factory.get().getConversationLabelsProvider();
        // Queried before the delete, so the list covers the conversations that had the label while
        // it still existed; blockingGet waits for the result.
        final List<String> affectedConversations = conversationLabelsProvider.getConversationIdsWithLabelsSingle(labelId).blockingGet();

        Factory.get().getLabelsProvider().deleteLabel(labelId).blockingAwait();

        // A null or empty result sends no per-conversation notifications; the all-labels
        // notification still runs.
        if (affectedConversations != null && affectedConversations.size() > 0) {
            CommonUtils.forEach(affectedConversations, MessagingContentProvider::notifyConversationMetadataChanged);
        }

        FlagLabelContentProvider.notifyAllLabelsChanged();
        return null;
    }

    private DeleteLabelAction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DeleteLabelAction> CREATOR
            = new Parcelable.Creator<DeleteLabelAction>() {
        @Override
        public DeleteLabelAction createFromParcel(Parcel in) {
            return new DeleteLabelAction(in);
        }

        @Override
        public DeleteLabelAction[] newArray(int size) {
            return new DeleteLabelAction[size];
        }
    };
}

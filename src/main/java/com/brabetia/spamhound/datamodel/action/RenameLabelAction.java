/*
 * Renames a label on a background action: the trimmed name is saved, and then observers are told
 * so lists showing that label refresh. The label id and new name go into the parameter bundle when
 * the action is built, and executeAction reads them back. The rename completes before any
 * notification is sent, and each conversation carrying the label gets its own metadata-changed
 * notice.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.util.CommonUtils;

import java.util.List;

public class RenameLabelAction extends Action {
    private static final String TAG = "SpamHound";
    private static final String KEY_LABEL_ID = "label_id";
    private static final String KEY_LABEL_NEW_NAME = "label_new_name";

    /**
     * Convenience entry point that builds the action and starts it at once.
     */
    public static void renameLabel(final String labelID, final String newName) {
        new RenameLabelAction(labelID, newName).start();
    }

    public RenameLabelAction(final String labelID, final String newName) {
        actionParameters.putString(KEY_LABEL_ID, labelID);
        actionParameters.putString(KEY_LABEL_NEW_NAME, newName);
    }

    @Override
    protected Bundle executeAction() {
        final String labelId = actionParameters.getString(KEY_LABEL_ID);
        final String newName = actionParameters.getString(KEY_LABEL_NEW_NAME);

        // If either value is null, nothing is written and no observer is notified.
        if (labelId != null && newName != null) {
            // Surrounding whitespace is dropped, so "  Work  " is stored as "Work".
            String trimmedName = newName.trim();

            // blockingAwait holds the action thread until the update finishes, so observers
            // notified below read the new name.
            Factory.get().getLabelsProvider().updateLabelName(labelId, trimmedName).blockingAwait();
            List<String> conversationsWithLabel = Factory.get().getConversationLabelsProvider()
                    .getConversationIdsWithLabelsSingle(labelId).blockingGet();
            // A null or empty result skips the per-conversation notices, but the labels
            // notification below still fires.
            if (conversationsWithLabel != null && conversationsWithLabel.size() > 0) {
                CommonUtils.forEach(conversationsWithLabel, MessagingContentProvider::notifyConversationMetadataChanged);
            }

            FlagLabelContentProvider.notifyAllLabelsChanged();
        }
        return null;
    }

    private RenameLabelAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RenameLabelAction> CREATOR =
            new Parcelable.Creator<RenameLabelAction>() {
                @Override
                public RenameLabelAction createFromParcel(final Parcel in) {
                    return new RenameLabelAction(in);
                }

                @Override
                public RenameLabelAction[] newArray(final int size) {
                    return new RenameLabelAction[size];
                }
            };
}

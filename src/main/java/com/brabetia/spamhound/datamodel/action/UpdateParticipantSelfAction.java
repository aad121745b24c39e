/*
 * Makes sure every active SIM subscription has a self participant row, then notifies observers of
 * one conversation's participants. updateConversationSelf stores the conversation id in the
 * action's parameter bundle and starts the action. executeAction later reads the id back, does the
 * database work in a single transaction, and sends the notification only after the transaction has
 * ended. On releases before Android 5.1 (L MR1) the action does neither step.
 */
package com.brabetia.spamhound.datamodel.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SubscriptionInfo;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.operations.ParticipantOperations;
import com.brabetia.spamhound.util.OsUtil;
import com.brabetia.spamhound.util.PhoneUtils;

import java.util.List;

/**
 * Creates a self participant row for every active subscription so each SIM has a self entry to
 * link conversations to, then tells the open conversation's participants that they changed.
 */
public class UpdateParticipantSelfAction extends Action {
    /**
     * Bundle key for the conversation id; the same key must be used when storing it in
     * updateConversationSelf and reading it in executeAction.
     */
    private static final String KEY_CONVERSATION_ID = "conversation_id";

    public static void updateConversationSelf(final String conversationId) {
        UpdateParticipantSelfAction action = new UpdateParticipantSelfAction();
        action.actionParameters.putString(KEY_CONVERSATION_ID, conversationId);
        action.start();
    }

    private UpdateParticipantSelfAction() {}

    @Override
    protected Bundle executeAction() {
        // The active-subscription list comes from the Android 5.1 telephony API, so older releases
        // skip the work entirely.
        if (OsUtil.isAtLeastL_MR1()) {
            final DatabaseWrapper db = Factory.get().getDatabase();
            db.beginTransaction();
            try {
                final List<SubscriptionInfo> subscriptionInfos =
                        PhoneUtils.getDefault().toLMr1().getActiveSubscriptionInfoList();

                // A null list leaves the transaction unmarked, so endTransaction ends it without
                // success; nothing was written in that case. Otherwise each subscription id gets
                // its own self participant lookup or insert.
                if (subscriptionInfos != null) {
                    for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                        final ParticipantData self =
                                ParticipantData.getSelfParticipant(subscriptionInfo.getSubscriptionId());
                        ParticipantOperations.getOrCreateParticipantInTransaction(db, self);
                    }
                    db.setTransactionSuccessful();
                }

            } finally {
                db.endTransaction();
            }
            // Sent whenever the version check passes, even when the subscription list was null;
            // the id is null if the caller passed null.
            MessagingContentProvider.notifyParticipantsChanged(
                    actionParameters.getString(KEY_CONVERSATION_ID));
        }
        return null;
    }

    public static final Parcelable.Creator<UpdateParticipantSelfAction> CREATOR
            = new Parcelable.Creator<UpdateParticipantSelfAction>() {
        @Override
        public UpdateParticipantSelfAction createFromParcel(Parcel in) {
            return new UpdateParticipantSelfAction(in);
        }

        @Override
        public UpdateParticipantSelfAction[] newArray(int size) {
            return new UpdateParticipantSelfAction[size];
        }
    };

    protected UpdateParticipantSelfAction(Parcel in) {
        super(in);
    }
}

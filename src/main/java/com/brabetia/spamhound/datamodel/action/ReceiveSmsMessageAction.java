/*
 * Handles one incoming SMS given as a ContentValues row: it fills in a missing sender, resolves
 * the thread and conversation, inserts the row into the system SMS provider, then records a
 * matching message in the app database inside one transaction. checkMessage classifies the
 * message; if it is spam and the user turned on auto-delete, the telephony copy is removed and the
 * message itself is not stored locally, as long as that removal succeeds. Observers for messages,
 * parts, flags and labels are then notified, and a notification is raised for unfocused, non-spam,
 * non-archived messages. Secondary users skip everything after the conversation lookup.
 */
package com.brabetia.spamhound.datamodel.action;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Telephony.Sms;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.FlagLabelContentProvider;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.datamodel.operations.MessageOperations;
import com.brabetia.spamhound.datamodel.operations.ParticipantOperations;
import com.brabetia.spamhound.services.NotificationService;
import com.brabetia.spamhound.util.LogUtil;
import com.brabetia.spamhound.util.OsUtil;

public class ReceiveSmsMessageAction extends Action {
    private static final String TAG = ReceiveSmsMessageAction.class.getCanonicalName();
    private static final String KEY_MESSAGE_VALUES = "message_values";

    private static final String BUNDLE_KEY_CONVERSATION_ID = "bundle_conversation_id";
    private static final String BUNDLE_KEY_MESSAGE = "bundle_message_key";

    /**
     * The values are kept in the parameter bundle so they survive parceling; executeAction reads
     * them back under the same key and changes that same object in place (address, thread id, read
     * and seen flags).
     */
    public ReceiveSmsMessageAction(ContentValues messageValues) {
        actionParameters.putParcelable(KEY_MESSAGE_VALUES, messageValues);
    }

    @Override
    protected Bundle executeAction() {
        final Context context = Factory.get().getApplicationContext();
        final ContentValues values = actionParameters.getParcelable(KEY_MESSAGE_VALUES);
        final DatabaseWrapper db = Factory.get().getDatabase();

        String messageSubId = values.getAsString(Sms.SUBSCRIPTION_ID);
        String sender = values.getAsString(Sms.ADDRESS);
        // A missing subscription id becomes -1, and that value is then used for both the sender
        // lookup and the self participant.
        Integer subId = messageSubId == null ? -1 : Integer.parseInt(messageSubId);
        if (TextUtils.isEmpty(sender)) {
            // Messages without an address are attributed to the "unknown sender" value.
            LogUtil.w(TAG, "Received an SMS without an address; using unknown sender.");
            // The placeholder is also written back into the values, so the telephony row and the
            // local message share the same address.
            sender = ParticipantData.getUnknownSenderDestination();
            values.put(Sms.ADDRESS, sender);
        }

        ParticipantData sendParticipantData = ParticipantData.getFromRawPhoneBySimLocale(sender,
                subId);
        final long timestamp = values.getAsLong(Sms.DATE);
        final long threadId = ConversationOperations.getOrCreateThreadId(
                context,
                sender
        );
        // The thread id is set before the telephony insert so the provider files the row under the
        // same thread that the conversation was resolved from.
        values.put(Sms.THREAD_ID, threadId);
        final String conversationId = ConversationOperations.getOrCreateConversationFromRecipient(
                db, threadId, sendParticipantData);
        final boolean isFocusedConversation =
                Factory.get().isFocusedConversation(conversationId);
        // On a secondary user nothing is written or notified, and the action just returns null.
        if (!OsUtil.isSecondaryUser()) {
            // Insert into telephony.
            // The read status is set before insertion.
            final boolean shouldAutoMarkAsRead = values.getAsBoolean(Sms.READ)
                    || isFocusedConversation;
            // The provider gets 1 or 0. The same boolean is passed twice to
            // createReceivedSmsMessage below, so a message in the open conversation is stored as
            // already read there too.
            values.put(Sms.READ, shouldAutoMarkAsRead ? 1 : 0);
            values.put(Sms.SEEN, 1);  // "Seen" indicates whether the user saw the message
                                      // notification.
            final Uri uri = context.getContentResolver().insert(Sms.CONTENT_URI, values);
            // A null uri means the telephony insert failed. The local message is still created
            // with that null uri, and the spam auto-delete branch is then never taken.
            if (uri != null) {
                LogUtil.d(TAG, "ReceiveSmsMessageAction: Inserted SMS message into telephony, "
                        + "uri = " + uri);
            } else {
                LogUtil.e(TAG, "ReceiveSmsMessageAction: Failed to insert SMS into telephony!");
            }

            // Insert into our database.
            final MessageData message;
            final String text = values.getAsString(Sms.BODY);
            final String subject = values.getAsString(Sms.SUBJECT);
            final long sentTimestamp = values.getAsLong(Sms.DATE_SENT);
            final ParticipantData self = ParticipantData.getSelfParticipant(subId);
            final Integer replyPathPresent = values.getAsInteger(Sms.REPLY_PATH_PRESENT);
            String serviceCenter =  values.getAsString(Sms.SERVICE_CENTER);
            // The service center is kept only when the reply path flag is exactly 1 and the center
            // is non-empty. For example, a flag of 0 or a missing flag gives null even if a center
            // address is present.
            if (replyPathPresent == null || replyPathPresent != 1 || TextUtils.isEmpty(
                    serviceCenter)) {
                serviceCenter = null;
            }

            // Both participant rows, the message and the conversation metadata are written in one
            // transaction. setTransactionSuccessful is reached only if no step before it threw.
            db.beginTransaction();
            try {
                final String participantId = ParticipantOperations
                        .getOrCreateParticipantInTransaction(db, sendParticipantData);
                final String selfId = ParticipantOperations
                        .getOrCreateParticipantInTransaction(db, self);
                message = MessageData.createReceivedSmsMessage(uri, conversationId,
                        participantId, selfId, text, subject, sentTimestamp, timestamp,
                        shouldAutoMarkAsRead, shouldAutoMarkAsRead, false);
                message.checkMessage(sendParticipantData, conversationId);
                // Example: a spam message whose telephony insert succeeded, with auto-delete on,
                // goes to the else branch. If the setting is off, the message is not spam, or the
                // uri is null, it is stored normally.
                if (!message.isSpam() || uri == null || !isNeedAutoDeleteSpam()) {
                    MessageOperations.insertNewMessageInTransaction(db, message);
                    ConversationOperations.updateConversationMetadataInTransaction(db,
                            conversationId, message.getMessageId(), serviceCenter,
                            message.getReceivedTimeStamp());
                } else {
                    // If deleting from telephony throws, the message is stored and the
                    // conversation updated exactly as in the normal path, so it is not lost from
                    // both places.
                    try {
                        MessageOperations.deleteMessageFromTelephony(uri);
                    } catch (Exception e) {
                        // Keep the message if it could not be deleted from telephony.
                        MessageOperations.insertNewMessageInTransaction(db, message);
                        ConversationOperations.updateConversationMetadataInTransaction(db,
                                conversationId, message.getMessageId(), serviceCenter,
                                message.getReceivedTimeStamp());
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            LogUtil.i(TAG, "ReceiveSmsMessageAction: Received SMS message "
                    + message.getMessageId() + " in conversation "
                    + message.getConversationId() + ", uri = " + uri);
            Log.d(TAG, "executeAction: conversationId: " + conversationId);
            if(conversationId != null){
                MessagingContentProvider.notifyMessagesChanged(conversationId, message.isSpam(), message.isArchive());
                MessagingContentProvider.notifyPartsChanged();
            }

            // Show a notification to let the user know a new message has arrived.
            if (!Factory.get().isFocusedConversation(message.getConversationId())) {
                // Spam and archived messages never raise a notification, but the flag and label
                // observers below are still notified for them.
                if(!message.isSpam() && !message.isArchive()) {
                    NotificationService.fireNewMessageNotification(message);
                }
                FlagLabelContentProvider.notifyAllFlagsChanged();
                FlagLabelContentProvider.notifyAllLabelsChanged();
            }
        }
        return null;
    }

    /**
     * If the preference was never set, this returns false, so spam is kept by default.
     */
    private boolean isNeedAutoDeleteSpam() {
        return PreferenceManager.getDefaultSharedPreferences(Factory.get().getApplicationContext())
                .getBoolean(UserSettings.Fields.FIELD_AUTO_DELETE_SPAM, false);
    }

    /**
     * {@inheritDoc} from Action
     */
    @Override
    protected void processBackgroundFailure(Exception exception) {
        super.processBackgroundFailure(exception);
    }

    /**
     * Used by CREATOR to rebuild the action from a parcel through the base class constructor.
     */
    private ReceiveSmsMessageAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ReceiveSmsMessageAction> CREATOR =
            new Parcelable.Creator<ReceiveSmsMessageAction>() {
        @Override
        public ReceiveSmsMessageAction createFromParcel(final Parcel in) {
           return new ReceiveSmsMessageAction(in);
        }

        @Override
        public ReceiveSmsMessageAction[] newArray(final int size) {
           return new ReceiveSmsMessageAction[size];
        }
    };
}

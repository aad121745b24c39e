/*
 * The draft travels in the action's parameters; only its conversation, chosen SIM and text are
 * used. On the worker thread the action reads the recipients, then opens a transaction. Inside it,
 * it resolves the sending participant and builds a new sending-status message. It also writes an
 * outbox row to the telephony provider and stores that row's uri. The local message is inserted
 * and the conversation's metadata updated. After commit the text is handed to SmsManager for each
 * recipient, with a PendingIntent that lets SmsSentStatusReceiver find the message later.
 */
package com.brabetia.spamhound.datamodel.action;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.DatabaseWrapper;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.operations.ConversationOperations;
import com.brabetia.spamhound.datamodel.operations.MessageOperations;
import com.brabetia.spamhound.datamodel.operations.ParticipantOperations;
import com.brabetia.spamhound.receiver.SmsSentStatusReceiver;
import com.brabetia.spamhound.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores an outgoing SMS in the telephony provider and the local database and hands it to the
 * SmsManager; SmsSentStatusReceiver then marks it sent or failed.
 */
public class InsertNewMessageAction extends Action {
    private static final String TAG = InsertNewMessageAction.class.getSimpleName();
    private static final String KEY_MESSAGE = "message";

    public static void insertNewMessage(final MessageData message) {
        new InsertNewMessageAction(message).start();
    }

    private InsertNewMessageAction(final MessageData message) {
        actionParameters.putParcelable(KEY_MESSAGE, message);
    }

    @Override
    protected Bundle executeAction() {
        // The draft was stored with putParcelable, and Action's parcel constructor uses a class
        // loader that can rebuild MessageData.
        final MessageData draft = actionParameters.getParcelable(KEY_MESSAGE);
        final DatabaseWrapper db = Factory.get().getDatabase();
        final String conversationId = draft.getConversationId();
        // One timestamp is used for the local message, the telephony DATE and the conversation
        // metadata, so all three agree.
        final long timestamp = System.currentTimeMillis();
        final List<String> recipients = getRecipients(db, conversationId);

        final MessageData message;
        final ParticipantData self;
        db.beginTransaction();
        try {
            // Without a chosen SIM the message goes out on the default subscription.
            final String selfId = draft.getSelfId() != null ? draft.getSelfId()
                    : ParticipantOperations.getOrCreateParticipantInTransaction(db,
                            ParticipantData.getSelfParticipant(-1));
            // self may be null; the send then falls back to the default subscription (-1).
            self = ParticipantOperations.getExistingParticipant(db, selfId);
            message = MessageData.createDraftSmsMessage(conversationId, selfId,
                    draft.getMessageText());
            message.setTimestamps(timestamp);
            message.setStatus(MessageData.STATUS_OUTGOING_SENDING);
            // The telephony insert goes through the content resolver, outside the local
            // transaction, and yields null when it fails.
            message.setSmsMessageUri(insertIntoTelephony(
                    ConversationOperations.getThreadId(db, conversationId), recipients,
                    message.getMessageText(), timestamp));
            // The local insert comes before the metadata update and the send, both of which read
            // message.getMessageId().
            MessageOperations.insertNewMessageInTransaction(db, message);
            ConversationOperations.updateConversationMetadataInTransaction(db, conversationId,
                    message.getMessageId(), null, timestamp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        MessagingContentProvider.notifyMessagesChanged(conversationId);
        // An exception inside the transaction propagates out of executeAction, so nothing is sent
        // for a message that was not stored.
        sendSms(message, self == null ? -1 : self.getSubId(), recipients);
        return null;
    }

    /**
     * The send destinations of the conversation's other participants.
     */
    static List<String> getRecipients(final DatabaseWrapper db, final String conversationId) {
        final List<String> recipients = new ArrayList<>();
        for (final ParticipantData participant :
                ParticipantOperations.getParticipantsForConversation(db, conversationId)) {
            recipients.add(participant.getSendDestination());
        }
        return recipients;
    }

    private static Uri insertIntoTelephony(final long threadId, final List<String> recipients,
            final String text, final long timestamp) {
        final Context context = Factory.get().getApplicationContext();
        final ContentValues values = new ContentValues();
        // THREAD_ID is written only when the conversation has a telephony thread; -1 means it has
        // none.
        if (threadId != -1) {
            values.put(Sms.THREAD_ID, threadId);
        }
        // Only the first recipient is stored as the row's ADDRESS, or null when there are none.
        values.put(Sms.ADDRESS, recipients.isEmpty() ? null : recipients.get(0));
        values.put(Sms.BODY, text);
        values.put(Sms.DATE, timestamp);
        values.put(Sms.READ, 1);
        values.put(Sms.SEEN, 1);
        // An OUTBOX row marked read and seen does not count as unread.
        values.put(Sms.TYPE, Sms.MESSAGE_TYPE_OUTBOX);
        try {
            return context.getContentResolver().insert(Sms.CONTENT_URI, values);
        } catch (final Exception e) {
            LogUtil.e(TAG, "insertIntoTelephony failed", e);
            return null;
        }
    }

    /**
     * Sends the message's text to every destination on the given subscription (-1: default).
     */
    static void sendSms(final MessageData message, final int subId,
            final List<String> destinations) {
        final Context context = Factory.get().getApplicationContext();
        // Per-subscription managers exist from API 22 (LOLLIPOP_MR1); a negative id or an older
        // platform uses the default manager.
        final SmsManager smsManager = subId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
        // A null text is sent as an empty string rather than passed to SmsManager.
        final String text = message.getMessageText() == null ? "" : message.getMessageText();
        for (final String destination : destinations) {
            final Intent intent = new Intent(context, SmsSentStatusReceiver.class)
                    .setData(message.getSmsMessageUri())
                    .putExtra(SmsSentStatusReceiver.EXTRA_MESSAGE_ID, message.getMessageId())
                    .putExtra(SmsSentStatusReceiver.EXTRA_CONVERSATION_ID,
                            message.getConversationId());
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // The request code is the message id parsed as an int, so the id must be a decimal int
            // string or parseInt throws. Every destination builds an equal intent with the same
            // code, so all of them share one PendingIntent.
            final PendingIntent sentIntent = PendingIntent.getBroadcast(context,
                    Integer.parseInt(message.getMessageId()), intent, flags);
            // calculateLength's first element is the number of SMS parts the text needs. For
            // example, a text too long for one part reports 2 and takes the multipart path.
            if (SmsMessage.calculateLength(text, false)[0] > 1) {
                final ArrayList<String> parts = smsManager.divideMessage(text);
                // Only the last part reports, so the message counts as sent once all of it is.
                final ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) {
                    // For three parts the list is [null, null, sentIntent].
                    sentIntents.add(i == parts.size() - 1 ? sentIntent : null);
                }
                smsManager.sendMultipartTextMessage(destination, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(destination, null, text, sentIntent, null);
            }
        }
    }

    private InsertNewMessageAction(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<InsertNewMessageAction> CREATOR =
            new Parcelable.Creator<InsertNewMessageAction>() {
        @Override
        public InsertNewMessageAction createFromParcel(final Parcel in) {
            return new InsertNewMessageAction(in);
        }

        @Override
        public InsertNewMessageAction[] newArray(final int size) {
            return new InsertNewMessageAction[size];
        }
    };
}

/*
 * Handles the result of an outgoing SMS. The message id extra is required, and the result code
 * decides sent or failed. The telephony row's type changes when the intent has a uri, the local
 * status always changes, and observers of the conversation are notified when its id is given.
 */
package com.brabetia.spamhound.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.SqliteWrapper;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.operations.MessageOperations;

/**
 * Receives the SmsManager's sent result of an outgoing SMS and marks the message sent or failed,
 * locally and in the telephony provider (the intent's data is the telephony uri).
 */
public class SmsSentStatusReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
        // Without a message id nothing is updated, not even the telephony row.
        if (messageId == null) {
            return;
        }
        // Any result other than RESULT_OK counts as failed.
        final boolean sent = getResultCode() == Activity.RESULT_OK;
        final Uri smsUri = intent.getData();
        if (smsUri != null) {
            final ContentValues values = new ContentValues();
            values.put(Sms.TYPE, sent ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED);
            SqliteWrapper.update(context, context.getContentResolver(), smsUri, values, null,
                    null);
        }
        // A null uri leaves the local sms_message_uri unchanged; only message_status is written.
        MessageOperations.updateMessageStatus(Factory.get().getDatabase(), messageId,
                sent ? MessageData.STATUS_OUTGOING_COMPLETE : MessageData.STATUS_OUTGOING_FAILED,
                null);
        final String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
        // Without a conversation id the row is still updated, but no change notice goes out.
        if (conversationId != null) {
            MessagingContentProvider.notifyMessagesChanged(conversationId);
        }
    }
}

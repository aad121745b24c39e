/*
 * Builds one telephony inbox row from the PDUs of a delivered SMS and hands it to
 * ReceiveSmsMessageAction; this class writes nothing itself.
 */
package com.brabetia.spamhound.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

import com.brabetia.spamhound.datamodel.action.ReceiveSmsMessageAction;

/**
 * Receives the SMS Android delivers to the default SMS app and starts ReceiveSmsMessageAction
 * with the message's values.
 */
public class SmsDeliverReceiver extends BroadcastReceiver {
    /**
     * Intent extra holding the subscription id; the row gets SUBSCRIPTION_ID only when this extra
     * is present.
     */
    private static final String EXTRA_SUBSCRIPTION = "subscription";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SmsMessage[] messages = Sms.Intents.getMessagesFromIntent(intent);
        // The first PDU supplies every header column below, so a broadcast whose first entry is
        // null is dropped.
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        new ReceiveSmsMessageAction(parseReceivedSmsMessage(messages, intent)).start();
    }

    /**
     * The values of the telephony row: one message may arrive in several PDUs, whose bodies are
     * joined in order.
     */
    static ContentValues parseReceivedSmsMessage(final SmsMessage[] messages,
            final Intent intent) {
        final SmsMessage first = messages[0];
        final StringBuilder body = new StringBuilder();
        // Null PDUs and null bodies are skipped: the bodies "Hel", null, "lo" give "Hello".
        for (final SmsMessage message : messages) {
            if (message != null && message.getDisplayMessageBody() != null) {
                body.append(message.getDisplayMessageBody());
            }
        }
        final ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, first.getDisplayOriginatingAddress());
        values.put(Sms.BODY, body.toString());
        // DATE is the device clock at receipt; DATE_SENT is the timestamp carried in the first
        // PDU.
        values.put(Sms.DATE, System.currentTimeMillis());
        values.put(Sms.DATE_SENT, first.getTimestampMillis());
        values.put(Sms.PROTOCOL, first.getProtocolIdentifier());
        // New rows start unread and unseen.
        values.put(Sms.READ, 0);
        values.put(Sms.SEEN, 0);
        values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
        // SUBJECT is left out when the pseudo-subject is null or empty.
        if (first.getPseudoSubject() != null && first.getPseudoSubject().length() > 0) {
            values.put(Sms.SUBJECT, first.getPseudoSubject());
        }
        values.put(Sms.REPLY_PATH_PRESENT, first.isReplyPathPresent() ? 1 : 0);
        values.put(Sms.SERVICE_CENTER, first.getServiceCenterAddress());
        if (intent.hasExtra(EXTRA_SUBSCRIPTION)) {
            // -1 is stored only if the extra exists but does not hold an int.
            values.put(Sms.SUBSCRIPTION_ID, intent.getIntExtra(EXTRA_SUBSCRIPTION, -1));
        }
        return values;
    }
}

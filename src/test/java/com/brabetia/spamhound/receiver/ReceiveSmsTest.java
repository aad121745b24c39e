/*
 * Sends SMS to the app as SMS_DELIVER broadcasts carrying one PDU, lets the background actions
 * finish, and then inspects the results. It reads the app's message database, the platform SMS
 * store, the conversation list provider and the started services. Rules are written straight into
 * the local rules store and settings into default shared preferences before delivery, so the spam
 * check sees them. Every delivery ends with finishBackgroundWork, which idles the main looper and
 * then waits for a Flush action queued behind the receiver's work. isSpam instead runs the check
 * directly on a fresh message and stores nothing.
 */
package com.brabetia.spamhound.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.Pdu;
import com.brabetia.spamhound.datamodel.MessagingContentProvider;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.action.DeleteMessageAction;
import com.brabetia.spamhound.datamodel.data.ConversationListItemData;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.LocalRulesDataSource;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.datamodel.new_data.user.local.UserSettings;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import host.ContactsProviderStandIn;
import host.TelephonyProviderStandIn;

/**
 * SMS delivered through SmsDeliverReceiver as Android delivers them to the default SMS app, and
 * the spam check that files them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsTest {
    /**
     * The Robolectric application, fetched again in setUp for each test.
     */
    private Application app;

    /** Runs after every action queued before it, on the same worker. */
    private static class Flush extends Action {
        /**
         * It is set on the worker and read by the test thread, hence an atomic.
         */
        final AtomicBoolean done = new AtomicBoolean();

        @Override
        protected Bundle executeAction() {
            done.set(true);
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The sms and mms-sms authorities get a local provider, so the app's SMS reads and writes
        // resolve in the sandbox; draining afterwards lets any work queued before the test finish
        // first.
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms-sms");
        finishBackgroundWork();
    }

    @Test
    public void blackRuleNumberGoesToSpamWithoutNotification() {
        // Equality matching must ignore formatting: the rule's number is written with spaces, but
        // it is delivered without them and must still match.
        saveRule(RuleType.BLACK_RULE, FilterType.TYPE_EQUALS, "+1 650 253 0001", 0, null);

        deliver("+16502530001", "Hello there");

        assertMessage("+16502530001", "Hello there", true);
        // A message filed as spam starts no notification service.
        assertNull(startedNotification());
        // The message is still written to the platform SMS store.
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "body='Hello there'"));
        // One statistics row records the type of the rule that caught the message.
        try (Cursor c = Factory.get().getRoomDB().query(
                "SELECT ruleType FROM statistics", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(RuleType.BLACK_RULE, c.getInt(0));
        }
        // The conversation shows up in the spam list, ordered by a positive spam timestamp, while
        // the inbox list stays empty.
        try (Cursor c = listCursor(MessagingContentProvider.CONVERSATIONS_SPAM_URI,
                "spam_sort_timestamp>0")) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = listCursor(MessagingContentProvider.CONVERSATIONS_URI, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void contactOutsideTheRulesGoesToInboxWithNotificationUnderItsName() {
        // A rule for another number, so rules exist but none of them matches.
        saveRule(RuleType.BLACK_RULE, FilterType.TYPE_EQUALS, "+16502539999", 0, null);
        // With the contacts provider and READ_CONTACTS in place, the sender's number can resolve
        // to the contact's display name.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        final ContentValues anna = new ContentValues();
        anna.put(Phone.DISPLAY_NAME_PRIMARY, "Anna");
        anna.put(Phone.NUMBER, "+16502530004");
        app.getContentResolver().insert(Phone.CONTENT_URI, anna);

        deliver("+16502530004", "See you at 8");

        assertMessage("+16502530004", "See you at 8", false);
        final Intent started = startedNotification();
        assertNotNull(started);
        // Started services only record their intents here, so the service is run by hand on the
        // intent it was given.
        Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
        final List<Notification> notifications = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Filtering on the message channel keeps notifications on any other channel out of the
            // count.
            if (NotificationService.CHANNEL_ID.equals(n.getChannelId())) {
                notifications.add(n);
            }
        }
        assertEquals(1, notifications.size());
        final String text = String.valueOf(
                notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("See you at 8", text.trim());
        // The title is the contact's display name, not the number.
        assertEquals("Anna", String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        try (Cursor c = listCursor(MessagingContentProvider.CONVERSATIONS_URI, null)) {
            assertTrue(c.moveToFirst());
            final ConversationListItemData item = ConversationListItemData.fromCursor(c);
            assertEquals("See you at 8", item.getSnippetText(0));
            assertEquals("Anna", item.getName());
            // The newest message in the listed conversation is still unread.
            assertFalse(item.getIsRead(0));
        }
    }

    @Test
    public void linkWhileBlockLinksIsOnGoesToSpam() {
        // No rule is saved, so the link alone, with block-links on, must send the message to spam.
        setSetting(UserSettings.Fields.FIELD_BLOCK_LINKS);

        deliver("+16502530005", "Claim it at www.example.com now");

        assertMessage("+16502530005", "Claim it at www.example.com now", true);
    }

    @Test
    public void messageWithoutAddressIsStoredUnderUnknownSender() {
        // An empty originating address.
        deliver("", "Who am I");

        // The message is stored under the unknown-sender destination and listed under that display
        // name.
        assertMessage(ParticipantData.getUnknownSenderDestination(), "Who am I", false);
        try (Cursor c = listCursor(MessagingContentProvider.CONVERSATIONS_URI, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Unknown sender", ConversationListItemData.fromCursor(c).getName());
        }
    }

    @Test
    public void secondMessageFromSenderJoinsItsConversation() {
        // The same number is sent with and without its country code, and both must land in one
        // conversation whose snippet is the later text.
        deliver("+16502530006", "one");
        deliver("6502530006", "two");

        try (Cursor c = listCursor(MessagingContentProvider.CONVERSATIONS_URI, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("two", ConversationListItemData.fromCursor(c).getSnippetText(0));
        }
        // The search over conversation parts must find the second text once, with archived
        // conversations excluded by their archive timestamp.
        try (Cursor c = app.getContentResolver().query(
                MessagingContentProvider.CONVERSATION_PARTS_URI,
                ConversationListItemData.getSearchProjection(),
                "(name LIKE '%two%' OR text LIKE '%two%') AND archive_sort_timestamp == 0",
                null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void ruleMatching() {
        // Both sides given: both must match.
        saveRule(RuleType.BLACK_RULE, FilterType.TYPE_STARTS_WITH, "+1555777", FilterType.TYPE_CONTAINS, "promo");
        assertFalse(isSpam("+15557770000", "hello"));
        assertFalse(isSpam("+15550000000", "promo inside"));
        // Only this case matches both sides, and the uppercase body still contains the lowercase
        // pattern, so contains ignores case by default.
        assertTrue(isSpam("+15557770000", "PROMO inside"));
        // Regex on the body only, with sender type 0 and an empty sender list. The regex matches
        // "WIN $100" despite the uppercase, but it fails when no dollar amount follows the word.
        saveRule(RuleType.BLACK_RULE, 0, null, FilterType.TYPE_REGULAR_EXPRESSION, "(win|won)\\s+\\$\\d+");
        assertTrue(isSpam("+15550000009", "You WIN $100 today"));
        assertFalse(isSpam("+15550000009", "You WIN today"));

        // Case-sensitive body filter.
        RuleEntity caseRule = saveRule(RuleType.BLACK_RULE, 0, null, FilterType.TYPE_EQUALS, "STOP");
        // The rule was first saved without the flag, then it is flagged and saved again under the
        // same id, so the stored copy becomes case-sensitive.
        caseRule.setBodyCaseSensitive(true);
        new LocalRulesDataSource(Factory.get().getRoomDB()).saveRule(caseRule).blockingAwait();
        assertFalse(isSpam("+15550000001", "stop"));
        // Exact matching now needs the same case: lowercase fails and uppercase matches.
        assertTrue(isSpam("+15550000001", "STOP"));

        // Inactive rules are ignored.
        RuleEntity inactive = saveRule(RuleType.BLACK_RULE, 0, null, FilterType.TYPE_WILDCARD, "free*");
        // The rule is stored active first and then switched off through the data source.
        new LocalRulesDataSource(Factory.get().getRoomDB())
                .changeRuleActiveState(inactive.getId(), false).blockingAwait();
        // The wildcard would match this body if the rule were active.
        assertFalse(isSpam("+15550000002", "free stuff"));

        // A white rule wins over a black one.
        saveRule(RuleType.WHITE_RULE, FilterType.TYPE_EQUALS, "+15557770001", 0, null);
        // This sender and body also meet the first black rule, by prefix and by contains, so the
        // outcome shows the white rule taking precedence.
        assertFalse(isSpam("+15557770001", "promo"));

        // Short senders are spam only with the setting on.
        assertFalse(isSpam("12345", "code 1"));
        // The five-digit sender above matched no rule and was not spam until this setting is
        // turned on.
        setSetting(UserSettings.Fields.FIELD_BLOCK_SHORT_NUMBERS);
        assertTrue(isSpam("12345", "code 1"));
        // With the setting on, a full-length number with the same body stays out of spam, so the
        // sender's length decides.
        assertFalse(isSpam("+15550000003", "code 1"));
    }

    @Test
    public void deletingLatestMessageRestoresPreviousSnippet() {
        deliver("+16502530009", "first");
        deliver("+16502530009", "second");
        // The conversation is found through the sender, and its latest message is the one with the
        // highest id.
        final String conversationId = conversationIdOf("+16502530009");

        DeleteMessageAction.deleteMessage(lastMessageId(conversationId));
        // The deletion runs as a background action, so it is drained before checking.
        finishBackgroundWork();

        // The text is gone from the SMS store, and the list snippet falls back to the earlier
        // message.
        assertEquals(0, count(Telephony.Sms.CONTENT_URI, "body='second'"));
        try (Cursor c = listCursor(MessagingContentProvider.CONVERSATIONS_URI, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("first", ConversationListItemData.fromCursor(c).getSnippetText(0));
        }
    }

    /**
     * Conversation of the first message row from this sender destination; the test fails when
     * there is none.
     */
    private String conversationIdOf(String sender) {
        try (Cursor c = Factory.get().getDatabase().rawQuery("SELECT conversation_id FROM"
                + " messages m JOIN participants s ON s._id=m.sender_id"
                + " WHERE s.send_destination=?", new String[] {sender})) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /**
     * Highest message id in the conversation, read as text, the form deleteMessage is given.
     */
    private String lastMessageId(String conversationId) {
        try (Cursor c = Factory.get().getDatabase().rawQuery("SELECT MAX(_id) FROM messages"
                + " WHERE conversation_id=?", new String[] {conversationId})) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /**
     * Builds a received message with the given body that is never stored. checkMessage runs on a
     * separate thread while this thread pumps the main looper until it returns. The verdict is
     * read from the message afterwards.
     */
    private boolean isSpam(final String sender, final String body) {
        final MessageData message = MessageData.createReceivedSmsMessage(null, "1", "1", "1", body,
                null, 1L, 1L, false, false, false);
        final AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            message.checkMessage(ParticipantData.getFromRawPhoneBySimLocale(sender, -1), "1");
            done.set(true);
        }).start();
        idleUntil(done);
        return message.isSpam();
    }

    private RuleEntity saveRule(int ruleType, int senderType, String sender, int bodyType,
            String body) {
        // The name joins sender and body, so a missing side shows as the text null; for example, a
        // body of STOP alone gives "rule nullSTOP".
        final RuleEntity rule = RuleEntity.create("rule " + sender + body, ruleType);
        // Both filter types are set even for a side without a pattern, and callers pass 0 there.
        rule.setSenderFilterType(senderType);
        rule.setBodyFilterType(bodyType);
        final List<FilterEntity> senders = new ArrayList<>();
        final List<FilterEntity> bodies = new ArrayList<>();
        // A null side gets an empty list rather than a row with no pattern.
        if (sender != null) {
            senders.add(FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER, sender));
        }
        if (body != null) {
            bodies.add(FilterEntity.create(rule.getId(), FieldType.FIELD_BODY, body));
        }
        rule.setSenderFilters(senders);
        rule.setBodyFilters(bodies);
        // The rule is saved straight into the local store, blocking until written; the returned
        // entity lets callers change it and save it again.
        new LocalRulesDataSource(Factory.get().getRoomDB()).saveRule(rule).blockingAwait();
        return rule;
    }

    private void setSetting(String key) {
        // commit writes synchronously, so the setting is visible to the next check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    private void deliver(String from, String body) {
        // One PDU in 3gpp format goes under the pdus and format extras, the layout Android uses
        // for SMS_DELIVER. Setting the package limits delivery to this app's receivers.
        final Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] {Pdu.deliver(from, body)})
                .putExtra("format", "3gpp")
                .setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Waiting here lets each test read results right after deliver returns.
        finishBackgroundWork();
    }

    private void finishBackgroundWork() {
        // The first idle lets the broadcast reach the receiver and queue its actions before Flush
        // is queued behind them.
        shadowOf(Looper.getMainLooper()).idle();
        final Flush flush = new Flush();
        flush.start();
        idleUntil(flush.done);
    }

    private static void idleUntil(AtomicBoolean done) {
        // A ten-second wall-clock deadline; each round idles the main looper and yields, so the
        // worker can progress.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle runs whatever the last action posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if the deadline passed first.
        assertTrue("background work finished", done.get());
    }

    /** The one message from this sender: its text, its folder and its conversation's folder. */
    private void assertMessage(String sender, String body, boolean spam) {
        try (Cursor c = Factory.get().getDatabase().rawQuery("SELECT m.spam, p.text,"
                + " c.sort_timestamp, c.spam_sort_timestamp FROM messages m"
                + " JOIN parts p ON p.message_id=m._id"
                + " JOIN conversations c ON c._id=m.conversation_id"
                + " JOIN participants s ON s._id=m.sender_id WHERE s.send_destination=?",
                new String[] {sender})) {
            // Exactly one row is expected: one message with one part from this sender.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(spam ? 1 : 0, c.getInt(0));
            assertEquals(body, c.getString(1));
            // A spam conversation has no inbox sort timestamp and a positive spam one, and a
            // conversation outside spam has the reverse; spam=true needs sort_timestamp 0 and
            // spam_sort_timestamp above 0.
            assertEquals(spam, c.getLong(2) == 0);
            assertEquals(spam, c.getLong(3) > 0);
        }
    }

    private Intent startedNotification() {
        Intent intent;
        // Consumes the started-service queue until the notification service turns up; other
        // intents are discarded, and null means none was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(NotificationService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The caller must close the returned cursor.
     */
    private Cursor listCursor(android.net.Uri uri, String selection) {
        return app.getContentResolver().query(uri, ConversationListItemData.getProjection(),
                selection, null, null);
    }

    private int count(android.net.Uri uri, String selection) {
        // Counts rows with no projection and closes the cursor.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}

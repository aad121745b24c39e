/*
 * Exercises the conversation screen with the telephony and contacts providers registered and the
 * app set as the default SMS package. It covers opening, reading, sending, resending, message and
 * conversation menu actions, SIM choice and picture viewing. Each test starts with two incoming
 * messages from one sender, delivered by setUp through the app's receive action. Results are read
 * from the views or straight from the app database. Since the main looper is paused, every wait
 * goes through settle, and database reads run on a checker thread through offMain so the main
 * looper keeps turning meanwhile. Screens opened through open are torn down after each test.
 */
package com.brabetia.spamhound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.ReceiveSmsMessageAction;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.activity.MediaDetailActivity;
import com.brabetia.spamhound.ui.fragments.EmojiFragment;
import com.brabetia.spamhound.ui.view.ComposeMessageView;
import com.brabetia.spamhound.ui.view.ConversationMessageView;
import com.brabetia.spamhound.ui.view.SimSelectorView;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import host.ContactsProviderStandIn;
import host.TelephonyProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConversationScreenTest {
    /**
     * Every message in setUp comes from this number, and the dial and send checks expect it back.
     */
    private static final String SENDER = "+15551234567";
    /**
     * A single thread shared by all tests, so offMain checks run one at a time, in order.
     */
    private static final ExecutorService CHECKER = Executors.newSingleThreadExecutor();

    private Application app;
    /**
     * Set by receive to the conversation the delivered messages joined.
     */
    private String conversationId;
    /**
     * Every screen opened through open, so closeScreens can tear them down.
     */
    private final List<ActivityController<ConversationActivity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // A screen left open would keep loading after the test, into the next one.
        for (ActivityController<ConversationActivity> screen : screens) {
            // Screens already destroyed are skipped, and the rest go through pause, stop and
            // destroy in that order.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Providers for the sms, mms, mms-sms and contacts authorities let the app's reads and
        // writes resolve in the sandbox.
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Making the app the default SMS package lets sending go through; one test switches this
        // to another package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        // The SmsManager instance outlives a test.
        smsManager().clearLastSentTextMessageParams();
        // Dates 1000 and 2000 fix the order on screen: the first text at position 0 and the second
        // at position 1.
        receive("Hello there", 1000);
        receive("Are you coming?", 2000);
    }

    /** Delivers an incoming SMS through the app's own receive action. */
    private void receive(String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, SENDER);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.DATE_SENT, date);
        // Stored unread, so the first test can see that opening the screen marks them read.
        values.put(Telephony.Sms.READ, 0);
        new ReceiveSmsMessageAction(values).start();
        // The wait needs exactly one message part with this text, so the two setUp bodies must
        // differ.
        settleUntil(() -> count("SELECT COUNT(*) FROM messages m JOIN parts p ON p.message_id=m._id"
                + " WHERE p.text=?", body) == 1);
        // The test expects both messages in one conversation, so the first row returned is enough.
        conversationId = query("SELECT conversation_id FROM messages LIMIT 1");
    }

    private static void settleUntil(BooleanSupplier condition) {
        // Up to 300 settles: about 6 s of looper time at 20 ms each, plus at least 3 s of real
        // sleep.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Runs a check on a thread of its own while the main looper keeps running, as background
     * actions may hold the database while they wait for the main thread.
     */
    private static <T> T offMain(Callable<T> check) {
        try {
            // Off the main looper, for instance on the checker thread itself, the check runs in
            // place; submitting it to the single checker thread from there would wait on itself
            // forever.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return check.call();
            }
            // The main looper keeps being settled while the check waits, so work it needs from the
            // main thread can run.
            Future<T> result = CHECKER.submit(check);
            while (!result.isDone()) {
                settle();
            }
            return result.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void settle() {
        // idleFor advances the paused looper clock by 20 ms and runs the delayed tasks that come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // The real sleep gives background threads time to post their results.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A final idle runs what they posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String query(String sql, String... args) {
        // The query runs on the checker thread and returns the first column of the first row as
        // text, or null when no row comes back.
        return offMain(() -> {
            try (Cursor cursor = Factory.get().getDatabase().rawQuery(sql, args)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        });
    }

    private static int count(String sql, String... args) {
        String value = query(sql, args);
        // No row counts as zero.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private ActivityController<ConversationActivity> open(int folder) {
        Intent intent = new Intent(app, ConversationActivity.class)
                .putExtra("conversation_id", conversationId);
        // Folder 0 adds no folder extra; the spam test passes 5 and the archive test passes 4
        // after moving the conversation there.
        if (folder != 0) {
            intent.putExtra("bundle_type_sms", folder);
        }
        ActivityController<ConversationActivity> controller =
                Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        screens.add(controller);
        RecyclerView recycler = controller.get().findViewById(R.id.conversation_recycler);
        // Waits until at least one message is bound in the list.
        settleUntil(() -> recycler.getAdapter().getItemCount() > 0);
        // Twenty more settles, about 400 ms of looper time, let work started after the first load
        // finish before the test acts.
        for (int i = 0; i < 20; i++) {
            settle();
        }
        return controller;
    }

    private static ConversationMessageView messageView(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.conversation_recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        // Null when no view holder is laid out at that position yet; callers wait for a non-null
        // view where it matters.
        return holder == null ? null : (ConversationMessageView) holder.itemView;
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.compose_message_text)).setText(text);
        // Clicking send takes whatever is in the compose field at that moment.
        activity.findViewById(R.id.compose_send_button).performClick();
    }

    private static void confirmDialog() {
        // settle lets the confirmation dialog show before the latest one is fetched.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static ShadowSmsManager smsManager() {
        // The shadow records the last text handed to the default SmsManager, which the tests read
        // and clear.
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void opensShowingMessagesInOrderAndMarksThemRead() {
        // Both received messages start unread.
        assertEquals(2, count("SELECT COUNT(*) FROM messages WHERE read=0"));
        Activity activity = open(0).get();

        RecyclerView recycler = activity.findViewById(R.id.conversation_recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Position 0 is the older message: its shown text is read from the bound view, while
        // position 1 is read from the bound data.
        assertEquals("Hello there", ((TextView) messageView(activity, 0).findViewById(R.id.message_text)).getText().toString());
        assertEquals("Are you coming?", messageView(activity, 1).getData().getText());
        assertTrue(messageView(activity, 1).getData().getIsIncoming());
        // The incoming message shows the contact icon.
        assertEquals(View.VISIBLE, messageView(activity, 1).findViewById(R.id.message_contact_icon).getVisibility());
        // Marking read happens after the screen is up, hence the wait.
        settleUntil(() -> count("SELECT COUNT(*) FROM messages WHERE read=0") == 0);
    }

    @Test
    public void sendingStoresAnOutgoingMessageHandedToSmsManager() {
        ConversationActivity activity = open(0).get();

        // Text of only spaces sends nothing and stores nothing: after ten settles no SMS was
        // handed over and the count is still 2.
        send(activity, "   ");
        for (int i = 0; i < 10; i++) {
            settle();
        }
        assertNull(smsManager().getLastSentTextMessageParams());
        assertEquals(2, count("SELECT COUNT(*) FROM messages"));

        // An emoji picked in the panel goes into the text.
        ((EditText) activity.findViewById(R.id.compose_message_text)).setText("");
        // The field was emptied first, so the picked emoji is compared against the field's whole
        // content.
        activity.findViewById(R.id.compose_emoji_button).performClick();
        settle();
        // The emoji panel is a child fragment of the conversation fragment, found by tag.
        Fragment conversation = activity.getSupportFragmentManager().findFragmentByTag("conversation");
        EmojiFragment emoji = (EmojiFragment) conversation.getChildFragmentManager()
                .findFragmentByTag(EmojiFragment.FRAGMENT_TAG);
        assertTrue(emoji.isOpen());
        emoji.onEmojiconClicked(Emojicon.fromChars("\uD83D\uDC4D"));
        assertEquals("\uD83D\uDC4D", ((EditText) activity.findViewById(R.id.compose_message_text)).getText().toString());

        // setText replaces the emoji, so only this text is sent.
        send(activity, "On my way");
        settleUntil(() -> smsManager().getLastSentTextMessageParams() != null);
        // The SMS goes to the conversation's sender with the typed text, and the compose field is
        // emptied afterwards.
        assertEquals(SENDER, smsManager().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", smsManager().getLastSentTextMessageParams().getText());
        assertEquals("", ((EditText) activity.findViewById(R.id.compose_message_text)).getText().toString());
        // Exactly one matching message sent by the conversation's self is stored.
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE message_status<100 AND sender_id=self_id"));
        // The conversation snippet now shows the outgoing text.
        assertEquals("On my way", query("SELECT snippet_text FROM conversations WHERE _id=?", conversationId));
        // The list grows to three once the new message is bound.
        settleUntil(() -> ((RecyclerView) activity.findViewById(R.id.conversation_recycler))
                .getAdapter().getItemCount() == 3);
    }

    @Test
    public void notDefaultSmsAppSaysWhyAndSendsOnceMadeDefault() {
        // With another package as the default SMS app, sending must be refused.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        ConversationActivity activity = open(0).get();

        send(activity, "Later");
        settle();
        // Nothing reaches SmsManager, and a snackbar explains that the app must be the default SMS
        // app.
        assertNull(smsManager().getLastSentTextMessageParams());
        TextView snackbarText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.convui_requires_default_sms_app_to_send), snackbarText.getText().toString());

        // With the app default again, delivering RESULT_OK for request code 1002 to the
        // conversation fragment must send the held-back text.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        activity.getSupportFragmentManager().findFragmentByTag("conversation")
                .onActivityResult(1002, Activity.RESULT_OK, null);
        settleUntil(() -> smsManager().getLastSentTextMessageParams() != null);
        // The text typed earlier is what gets sent.
        assertEquals("Later", smsManager().getLastSentTextMessageParams().getText());
    }

    @Test
    public void tappingAFailedMessageSendsItAgain() {
        Activity activity = open(0).get();
        send(activity, "Try again");
        settleUntil(() -> smsManager().getLastSentTextMessageParams() != null);
        // Cleared so the later check sees only the resend.
        smsManager().clearLastSentTextMessageParams();
        ContentValues failed = new ContentValues();
        // Status 4 is written to every message with a status below 100; the write goes through
        // offMain like every database access in these tests.
        failed.put("message_status", 4);
        offMain(() -> Factory.get().getDatabase().update("messages", failed, "message_status<100", null));
        // The change notification on the conversation's messages uri is sent so the screen reloads
        // after the direct write.
        activity.getContentResolver().notifyChange(
                com.brabetia.spamhound.datamodel.MessagingContentProvider
                        .buildConversationMessagesUri(conversationId), null);
        // Position 2 is the sent message, and the wait ends once its reloaded data is marked
        // failed.
        settleUntil(() -> messageView(activity, 2) != null && messageView(activity, 2).getData().getIsFailed());
        assertEquals(app.getString(R.string.convui_message_failed),
                ((TextView) messageView(activity, 2).findViewById(R.id.message_status)).getText().toString());

        // Clicking the failed message resends the same text.
        messageView(activity, 2).performClick();
        settleUntil(() -> smsManager().getLastSentTextMessageParams() != null);
        assertEquals("Try again", smsManager().getLastSentTextMessageParams().getText());
    }

    @Test
    public void messageActionsCopyAndDelete() {
        Activity activity = open(0).get();

        // A long click brings up the message actions, and copy puts the text on the clipboard.
        messageView(activity, 0).performLongClick();
        settle();
        shadowOf(activity).clickMenuItem(R.id.action_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The view is looked up again once present rather than reused.
        settleUntil(() -> messageView(activity, 0) != null);
        messageView(activity, 0).performLongClick();
        settle();
        // Delete asks for confirmation; once confirmed, only the second message remains.
        shadowOf(activity).clickMenuItem(R.id.action_menu_delete);
        confirmDialog();
        settleUntil(() -> count("SELECT COUNT(*) FROM messages") == 1);
        assertEquals("Are you coming?", query("SELECT p.text FROM messages m JOIN parts p ON p.message_id=m._id"));
    }

    @Test
    public void conversationMenuCallsAndMovesToSpamAndBack() {
        Activity activity = open(0).get();
        // The call item starts a dial intent for the sender; the + is encoded in the uri, so %2B
        // is turned back before comparing.
        shadowOf(activity).clickMenuItem(R.id.conversation_menu_call);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + SENDER, dial.getData().toString().replace("%2B", "+"));

        // After confirming, both messages are flagged spam and the screen finishes.
        shadowOf(activity).clickMenuItem(R.id.conversation_menu_to_spam);
        confirmDialog();
        settleUntil(() -> count("SELECT COUNT(*) FROM messages WHERE spam=1") == 2);
        assertTrue(activity.isFinishing());

        // In spam the snackbar offers to move it out, and sending is not offered.
        Activity spam = open(5).get();
        // Opened from the spam folder, the compose view is hidden and a snackbar offers to move
        // the chat out.
        assertEquals(View.GONE, spam.findViewById(R.id.conversation_compose_view).getVisibility());
        TextView snackbarText = spam.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.move_chat_from_spam_message), snackbarText.getText().toString());
        shadowOf(spam).clickMenuItem(R.id.conversation_menu_from_spam);
        confirmDialog();
        // Moving the chat back out clears the spam flag on both messages.
        settleUntil(() -> count("SELECT COUNT(*) FROM messages WHERE spam=1") == 0);
    }

    @Test
    public void archivedChatKeepsItsRestoreActionAfterCancelAndRotation() {
        // Archiving is confirmed, and the wait lasts until the conversation has an archive
        // timestamp.
        shadowOf(open(0).get()).clickMenuItem(R.id.conversation_menu_archive);
        confirmDialog();
        settleUntil(() -> count("SELECT COUNT(*) FROM conversations WHERE archive_sort_timestamp>0") == 1);
        ActivityController<ConversationActivity> archived = open(4);
        int snackbar = android.support.design.R.id.snackbar_text;
        // The snackbar action opens a dialog, and the snackbar leaves the screen.
        archived.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        settleUntil(() -> archived.get().findViewById(snackbar) == null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog brings the snackbar back.
        settleUntil(() -> archived.get().findViewById(snackbar) != null);

        // After recreation, as on rotation, the snackbar returns and the compose view stays
        // hidden.
        archived.recreate();
        settleUntil(() -> archived.get().findViewById(snackbar) != null);
        assertEquals(View.GONE, archived.get().findViewById(R.id.conversation_compose_view).getVisibility());
    }

    @Test
    public void conversationMenuDeletes() {
        Activity activity = open(0).get();
        // Confirmed deletion removes the conversation row, and the screen finishes.
        shadowOf(activity).clickMenuItem(R.id.conversation_menu_delete);
        confirmDialog();
        settleUntil(() -> count("SELECT COUNT(*) FROM conversations") == 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingASimUpdatesTheConversationSelf() {
        // Two active subscriptions, with ids 1 and 2, sit in slots 0 and 1.
        ShadowSubscriptionManager subscriptions =
                shadowOf(app.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM A").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("SIM B").buildSubscriptionInfo());
        ActivityController<ConversationActivity> controller = open(0);
        // Opening the screen must create a self participant for each subscription.
        settleUntil(() -> count("SELECT COUNT(*) FROM participants WHERE sub_id IN (1, 2)") == 2);
        Activity activity = controller.get();
        ComposeMessageView compose = activity.findViewById(R.id.conversation_compose_view);
        // The compose view must list both selves before the SIM button is used.
        settleUntil(() -> compose.getSelfParticipants().size() == 2);

        activity.findViewById(R.id.compose_sim_button).performClick();
        SimSelectorView selector = activity.findViewById(R.id.sim_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(2, selector.getChildCount());
        // The test expects child 1 to be the second subscription.
        selector.getChildAt(1).performClick();
        String simB = query("SELECT _id FROM participants WHERE sub_id=2");
        // The choice is saved as the conversation's current self, and then the selector hides.
        settleUntil(() -> simB.equals(query("SELECT current_self_id FROM conversations WHERE _id=?", conversationId)));
        assertEquals(View.GONE, selector.getVisibility());
    }

    @Test
    public void tappingAPictureOpensItFullScreen() {
        // The first message's part becomes an image part with no text, written off the main thread
        // before the screen opens.
        ContentValues part = new ContentValues();
        part.put("content_type", "image/png");
        part.put("content_uri", "content://media/external/images/1");
        part.put("text", (String) null);
        offMain(() -> Factory.get().getDatabase().update("parts", part,
                "message_id=(SELECT MIN(_id) FROM messages)", null));
        Activity activity = open(0).get();

        // The picture is the first view in the attachments container.
        View picture = ((android.view.ViewGroup) messageView(activity, 0)
                .findViewById(R.id.message_attachments)).getChildAt(0);
        picture.performClick();
        // The click starts the media detail screen with the image uri as an extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("content://media/external/images/1", started.getStringExtra("bundle_uri_media"));

        // The detail screen's action bar title must equal the bundle_title extra of the same
        // intent.
        Activity detail = Robolectric.buildActivity(MediaDetailActivity.class, started).setup().get();
        assertEquals(started.getStringExtra("bundle_title"), ((android.support.v7.app.AppCompatActivity) detail)
                .getSupportActionBar().getTitle());
    }
}

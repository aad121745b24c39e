/*
 * Robolectric tests of the contact picker in the conversation activity: a single tap, the
 * frequent-contacts grid, group selection with chips, typed recipients and forwarded text. setUp
 * registers provider classes for the sms, mms, mms-sms and contacts authorities, grants the needed
 * permissions and inserts three phone contacts. The looper runs in paused mode and the picker
 * finds conversations off the main thread, so the helpers alternate between advancing the main
 * looper clock and short real sleeps. until() polls a condition this way, settle() runs a fixed
 * number of these rounds, and row(), awaitChat() and open() wait through until(). Outcomes are
 * checked against the app's database through participants() and conversations(), with numbers
 * compared in canonical form.
 */
package com.brabetia.spamhound.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.fragments.ConversationFragment;
import com.brabetia.spamhound.ui.fragments.contacts.ContactRecipientAutoCompleteView;
import com.brabetia.spamhound.ui.fragments.contacts.SearchContactFragment;
import com.brabetia.spamhound.util.PhoneUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.ContactsProviderStandIn;
import host.TelephonyProviderStandIn;

/** Starting a conversation from the contact picker (new-message button and forward). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewConversationTest {

    /**
     * Each number belongs to one inserted contact; assertions pass them through canonical(), so
     * the format in which a number is stored does not matter.
     */
    private static final String ANNA = "+15550101";
    private static final String BORIS = "+15550102";
    private static final String CLARA = "+15550103";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // One provider class serves all three telephony authorities.
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Permissions are granted before any activity is built, so the picker can read contacts
        // and the chat can send from the start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
        addContact("Anna Adams", ANNA, 0);
        // Only this contact has a nonzero times-contacted count, and the first test finds it in
        // the frequent-contacts grid.
        addContact("Boris Brown", BORIS, 5);
        addContact("Clara Clark", CLARA, 0);
    }

    @Test
    public void pickingOneContactOpensItsConversation() {
        ConversationActivity activity = open(new Intent(app, ConversationActivity.class));

        // The row is found by its displayed name, and the click goes to its item_contact_parent
        // child rather than to the row itself.
        click(row(activity, R.id.activity_create_all_contact_list, "Boris Brown")
                .findViewById(R.id.item_contact_parent));
        ConversationFragment chat = awaitChat(activity);

        // The chat fragment carries its conversation id in its arguments under "conversation_id",
        // and participants() asserts that it is present.
        String conversationId = chat.getArguments().getString("conversation_id");
        // A one-contact pick must give a conversation whose only participant is that contact's
        // number.
        assertEquals(Collections.singletonList(canonical(BORIS)), participants(conversationId));
        assertTrue(search(activity).isInChat());
        // Back leaves the chat for an empty picker.
        activity.onBackPressed();
        // Lets the back navigation's fragment transaction commit before the checks.
        settle();
        assertFalse(chat.isAdded());
        assertTrue(search(activity).getSelectedChips().isEmpty());

        // The frequent grid leads to the same conversation, which exists now.
        activity = open(new Intent(app, ConversationActivity.class));
        // In the grid, the row itself takes the click.
        click(row(activity, R.id.activity_create_fav_contact_list, "Boris Brown"));
        // An identical id shows that the second pick reused the conversation the first pick
        // created instead of making a new one.
        assertEquals(conversationId, awaitChat(activity).getArguments().getString("conversation_id"));
    }

    @Test
    public void pickedContactIsLookedUpWithoutTheMainThread() {
        ConversationActivity activity = open(new Intent(app, ConversationActivity.class));
        row(activity, R.id.activity_create_all_contact_list, "Anna Adams")
                .findViewById(R.id.item_contact_parent).performClick();
        // The main looper stays still while the thread and conversation are found.
        for (int i = 0; i < 300 && conversations() == 0; i++) {
            sleep();
        }
        // The loop above only sleeps in real time, up to 300 rounds of 10 ms or about 3 s, without
        // running the main looper, so reaching one conversation shows the lookup and insert ran on
        // another thread; the exact count of one also shows that only a single conversation was
        // made.
        assertEquals(1, conversations());
        // awaitChat then advances the looper so the chat fragment can be added.
        assertEquals(Collections.singletonList(canonical(ANNA)),
                participants(awaitChat(activity).getArguments().getString("conversation_id")));
    }

    @Test
    public void groupOfPickedChipsMakesOneConversation() {
        ConversationActivity activity = open(new Intent(app, ConversationActivity.class));
        // This button switches the picker into group mode, where taps add chips instead of opening
        // a chat.
        activity.findViewById(R.id.activity_create_start_conversation).performClick();
        assertTrue(activity.isGroupMode());

        // Each tap in group mode adds that contact as a chip, in tap order.
        for (String name : Arrays.asList("Anna Adams", "Boris Brown", "Clara Clark")) {
            click(row(activity, R.id.activity_create_all_contact_list, name)
                    .findViewById(R.id.item_contact_parent));
        }
        // Tapping an already chosen contact removes its chip, so the three picks shrink to the
        // first and third, still in tap order.
        click(row(activity, R.id.activity_create_all_contact_list, "Boris Brown")
                .findViewById(R.id.item_contact_parent));
        assertEquals(Arrays.asList(canonical(ANNA), canonical(CLARA)),
                search(activity).getSelectedChips());

        // The create item turns the current chips into one conversation and starts a new activity
        // for it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_create));
        // A one-element array lets the lambda keep the intent it saw, since a lambda cannot assign
        // a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the intent is stored on the
        // same call that tests it.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        String conversationId = next[0].getStringExtra("conversation_id");
        List<String> members = participants(conversationId);
        // Sorted because the participant query has no ORDER BY, so its row order is not fixed.
        Collections.sort(members);
        assertEquals(Arrays.asList(canonical(ANNA), canonical(CLARA)), members);
    }

    @Test
    public void forwardedTextWaitsInTheComposeFieldOfThePickedContact() {
        // The forward extra supplies text that should wait in the compose field of whichever
        // contact is picked.
        ConversationActivity activity = open(new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.CONVERSATION_ACTIVITY_FORWARD_TEXT, "See you at 8"));

        click(row(activity, R.id.activity_create_all_contact_list, "Clara Clark")
                .findViewById(R.id.item_contact_parent));
        ConversationFragment chat = awaitChat(activity);

        assertEquals(Collections.singletonList(canonical(CLARA)),
                participants(chat.getArguments().getString("conversation_id")));
        // The chat's view may be created after the fragment is added, so the wait covers both the
        // view and the text.
        until(() -> chat.getView() != null && findText(chat.getView(), "See you at 8") != null);
        // Text sitting in an EditText means it waits in the compose field and has not been sent.
        assertTrue(findText(chat.getView(), "See you at 8") instanceof EditText);
    }

    @Test
    public void typedNumbersAndNamesAreTakenButOtherTextIsNot() {
        ConversationActivity activity = open(new Intent(app, ConversationActivity.class));
        activity.findViewById(R.id.activity_create_start_conversation).performClick();
        // The picker's auto-complete field; each entry is committed by type().
        ContactRecipientAutoCompleteView field = search(activity).getAutoText();

        // Three entries: a formatted number, a lower-case partial name and plain words; only the
        // first two may become chips.
        type(field, "+1 202 555 0199");
        type(field, "clara");
        type(field, "pizza tonight");

        // The lower-case partial name resolves to the matching contact's number, and the number
        // typed with spaces equals its canonical form.
        assertEquals(Arrays.asList(canonical("+1 202 555 0199"), canonical(CLARA)),
                search(activity).getSelectedChips());
        // Rejected text is still cleared from the field instead of being left pending.
        assertEquals("", field.getPendingText());
        settle();
        // The error uses a quantity string with a count of 1, for the single rejected entry.
        assertEquals(app.getResources().getQuantityString(R.plurals.add_invalid_contact_error, 1, 1),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Inserts a row into Phone.CONTENT_URI through the content resolver, which the contacts
     * provider registered in setUp serves.
     */
    private void addContact(String name, String number, int timesContacted) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME_PRIMARY, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TIMES_CONTACTED, timesContacted);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /**
     * Waits until the all-contacts list shows exactly three items, the number setUp inserted, so
     * every test starts with a loaded picker; until() fails the test if that never happens.
     */
    private ConversationActivity open(Intent intent) {
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent)
                .setup().get();
        until(() -> {
            RecyclerView list = activity.findViewById(R.id.activity_create_all_contact_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        return activity;
    }

    /**
     * Fails the test with an AssertionError when no SearchContactFragment is attached.
     */
    private static SearchContactFragment search(ConversationActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchContactFragment) {
                return (SearchContactFragment) fragment;
            }
        }
        throw new AssertionError("no search fragment");
    }

    /**
     * Each poll scans all fragments and keeps the last added ConversationFragment; fragments that
     * are no longer added, such as one removed by back, are skipped.
     */
    private static ConversationFragment awaitChat(ConversationActivity activity) {
        ConversationFragment[] chat = new ConversationFragment[1];
        until(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ConversationFragment && fragment.isAdded()) {
                    chat[0] = (ConversationFragment) fragment;
                }
            }
            return chat[0] != null;
        });
        return chat[0];
    }

    /** The row of the list that shows the text, once laid out. */
    private static View row(ConversationActivity activity, int listId, String text) {
        // Only the list's current children are searched, so the row must be laid out on screen;
        // when several children match, the last one wins.
        View[] found = new View[1];
        until(() -> {
            RecyclerView list = activity.findViewById(listId);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Each click is followed by settle(), so work posted by the click, including off-thread
     * results, gets time to arrive.
     */
    private static void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * The text is appended to what the field already holds, and the IME done action commits it as
     * an entry.
     */
    private static void type(ContactRecipientAutoCompleteView field, String text) {
        field.append(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /**
     * Searches depth first and returns the first TextView whose whole text equals the given text,
     * or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Normalizes a number with the system locale, so stored numbers and expected numbers compare
     * in one format.
     */
    private static String canonical(String number) {
        return PhoneUtils.getDefault().getCanonicalBySystemLocale(number);
    }

    private static List<String> participants(String conversationId) {
        assertNotNull(conversationId);
        List<String> numbers = new ArrayList<>();
        // Joins the link table to participants to list the send destination of each member of the
        // conversation.
        try (Cursor cursor = Factory.get().getDatabase().rawQuery("SELECT p.send_destination FROM "
                + "conversation_participants cp JOIN participants p ON p._id = cp.participant_id "
                + "WHERE cp.conversation_id = ?", new String[]{conversationId})) {
            while (cursor.moveToNext()) {
                numbers.add(canonical(cursor.getString(0)));
            }
        }
        return numbers;
    }

    private static int conversations() {
        // Counts every row in the conversations table; an empty result counts as zero.
        try (Cursor cursor = Factory.get().getDatabase().rawQuery("SELECT COUNT(*) FROM conversations", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Ten rounds of 20 ms looper time and a 10 ms sleep, which is 200 ms of looper time and at
     * least 100 ms of real time.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
    }

    /**
     * Checks once before waiting, then runs up to 300 rounds, at most 6 s of looper time and about
     * 3 s of sleeps, before the assertion fails.
     */
    private static void until(BooleanSupplier condition) {
        boolean reached = condition.getAsBoolean();
        for (int i = 0; i < 300 && !reached; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
            reached = condition.getAsBoolean();
        }
        assertTrue("condition not reached", reached);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}

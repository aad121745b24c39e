/*
 * Robolectric tests that drive the app's main screen, label editor and first-start prompts, then
 * check the results both in the views and in the app's SQL and Room databases. Each test starts
 * from two unread SMS received through the app's own receive action, Alice's older than Bob's. It
 * then builds MainActivity or EditLabelActivity and performs clicks, menu selections and dialog
 * confirmations. The main looper is paused, so `settle` and `settleUntil` must pump it before any
 * posted work runs. SQL reads go through `offMain`, which keeps the looper moving while a single
 * worker thread holds the query.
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
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.AddFlagToConversationsAction;
import com.brabetia.spamhound.datamodel.action.MoveToArchiveAction;
import com.brabetia.spamhound.datamodel.action.ReceiveSmsMessageAction;
import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.ui.activity.DialogActivity;
import com.brabetia.spamhound.ui.activity.EditLabelActivity;
import com.brabetia.spamhound.ui.activity.MainActivity;
import com.brabetia.spamhound.ui.activity.TutorialSignIn;
import com.brabetia.spamhound.ui.fragments.FolderFragment;
import com.brabetia.spamhound.util.SharedPreferencesHelper;
import com.brabetia.spamhound.widgets.label.LabelContainerLayout;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.ContactsProviderStandIn;
import host.TelephonyProviderStandIn;

/**
 * PAUSED mode queues main-looper tasks until a test idles the looper, so every wait in this class
 * goes through `settle`.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {
    /**
     * Sender addresses; the list assertions expect these exact strings as row names.
     */
    private static final String ALICE = "+15551230001";
    private static final String BOB = "+15551230002";

    /**
     * One thread, so SQL reads run one at a time in the order they are submitted; the executor is
     * shared by every test.
     */
    private static final ExecutorService CHECKER = Executors.newSingleThreadExecutor();

    private Application app;
    private ActivityController<MainActivity> main;
    /**
     * Conversation ids returned by `receive`, used to look up and change each conversation's row.
     */
    private String alice;
    private String bob;

    /**
     * Content providers and permissions are set up before any message is received. The dates 1000
     * and 2000 make Bob's conversation the newer one, which the ordering assertions rely on.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        alice = receive(ALICE, "Hello there", 1000);
        bob = receive(BOB, "Lunch tomorrow", 2000);
    }

    /**
     * Builds an unread incoming SMS and waits until its body is stored, then returns the id of the
     * conversation it joined. Each body must be unique across the seeded messages: with two
     * matching parts the count would never equal 1, and `settleUntil` would fail.
     */
    private String receive(String from, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, from);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.DATE_SENT, date);
        values.put(Telephony.Sms.READ, 0);
        new ReceiveSmsMessageAction(values).start();
        settleUntil(() -> count("SELECT COUNT(*) FROM parts WHERE text=?", body) == 1);
        // The join maps the stored part back to its message's conversation id.
        return query("SELECT m.conversation_id FROM messages m JOIN parts p ON p.message_id=m._id"
                + " WHERE p.text=?", body);
    }

    /**
     * Runs tasks due within 20 ms of looper time, sleeps 10 ms of real time so background threads
     * can post results, then runs whatever they posted.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries at most 300 rounds, which is 6 s of looper time and about 3 s of sleep. The condition
     * is checked once more so that the failure message appears when it is still false.
     */
    private static void settleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Runs off the main thread while the main looper keeps going: the app's worker may hold the
     * database while it waits for the main thread.
     */
    private static <T> T offMain(Callable<T> work) {
        // Pumping the main looper while waiting lets the app's worker finish whatever it needs the
        // main thread for, so a query queued behind that worker can complete.
        Future<T> result = CHECKER.submit(work);
        while (!result.isDone()) {
            settle();
        }
        try {
            return result.get();
        } catch (Exception e) {
            // Any failure in the work, including an ExecutionException wrapping an error from the
            // query, fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * rows.
     */
    private static String query(String sql, String... args) {
        return offMain(() -> {
            try (Cursor cursor = Factory.get().getDatabase().rawQuery(sql, args)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        });
    }

    /**
     * A missing row or a NULL value counts as 0. Comparisons such as `archive_sort_timestamp>0`
     * return 0 or 1, so `count(...) == 1` tests whether the condition is true.
     */
    private static int count(String sql, String... args) {
        String value = query(sql, args);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Same first-cell-or-null rule as `query`, but run on the calling thread against the Room
     * database, without `offMain`.
     */
    private static String room(String sql, Object... args) {
        try (Cursor cursor = Factory.get().getRoomDB().query(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * With `ready`, the app becomes the default SMS package and the sign-in prompt is switched
     * off; without it, those settings are left as they are. The controller is kept in `main` so a
     * test can later pause and destroy the activity.
     */
    private MainActivity start(boolean ready) {
        if (ready) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            SharedPreferencesHelper.setNeedShowLogInPrompt(false);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Twenty settle rounds give the first loads time to post before the caller looks at any
        // view.
        for (int i = 0; i < 20; i++) {
            settle();
        }
        return activity;
    }

    /**
     * Measuring and laying out within 480×1600 makes the RecyclerView bind its visible rows;
     * without it, `findViewHolderForAdapterPosition` returns null. Tests call this again after the
     * item count changes so that new rows get bound.
     */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView recycler = activity.findViewById(id);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    /**
     * The row must already be bound by `list`, or the view-holder lookup returns null.
     */
    private static String rowName(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.conversation_list_item_name)).getText().toString();
    }

    /** Waits for a dialog other than the one shown before, and lays out its list. */
    private static AlertDialog nextDialog(android.app.Dialog before) {
        // Comparing against `before` skips a dialog that is still reported as the latest one;
        // passing null accepts any dialog that is showing.
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Same layout step as `list`, so that the dialog's rows can be fetched by position.
     */
    private static RecyclerView dialogRows(AlertDialog dialog) {
        RecyclerView rows = dialog.findViewById(R.id.mainui_dialog_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /**
     * Clicks OK on whichever dialog was shown last and runs one settle round. The caller waits for
     * the database effect itself.
     */
    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    private String createLabel(String name) {
        // Calling `subscribe` starts the creation; the method then waits until Room has the row
        // and returns its id as a string.
        Factory.get().getLabelsProvider().createLabel(name, null).subscribe();
        settleUntil(() -> room("SELECT id FROM labels WHERE labelName=?", name) != null);
        return room("SELECT id FROM labels WHERE labelName=?", name);
    }

    @Test
    public void inboxListsConversationsNewestFirst() {
        MainActivity activity = start(true);
        RecyclerView recycler = list(activity, R.id.inbox_recycler);
        // The rows arrive after the first layout, so the list is laid out again before reading
        // them; Bob's message (date 2000) is expected first.
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        list(activity, R.id.inbox_recycler);
        assertEquals(BOB, rowName(recycler, 0));
        assertEquals(ALICE, rowName(recycler, 1));
    }

    @Test
    public void searchByTextAndFlagThenReset() {
        MainActivity activity = start(true);
        RecyclerView recycler = list(activity, R.id.inbox_recycler);
        activity.getOpenSearch();
        ((EditText) activity.findViewById(R.id.mainui_search_text)).setText("Hel");
        settleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        list(activity, R.id.inbox_recycler);
        assertEquals(ALICE, rowName(recycler, 0));

        // Bob gets flag 1 so the flag chip has a conversation to match; the wait ensures the flag
        // is stored before the search is cleared.
        AddFlagToConversationsAction.addFlagToConversations(bob, 1);
        settleUntil(() -> count("SELECT flag_id FROM conversations WHERE _id=?", bob) == 1);
        activity.findViewById(R.id.mainui_search_clear).performClick();
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        RecyclerView flags = list(activity, R.id.mainui_search_flags);
        // Clicking the first chip under the search flags filters the list down to Bob's flagged
        // conversation. Pressing Back afterwards restores both rows.
        flags.findViewHolderForAdapterPosition(0).itemView.performClick();
        settleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        list(activity, R.id.inbox_recycler);
        assertEquals(BOB, rowName(recycler, 0));

        activity.onBackPressed();
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
    }

    @Test
    public void clickOpensTheConversation() {
        MainActivity activity = start(true);
        RecyclerView recycler = list(activity, R.id.inbox_recycler);
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        list(activity, R.id.inbox_recycler);
        // Newest first puts Alice at position 1; the started intent must target
        // ConversationActivity and carry her conversation id.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(alice, started.getStringExtra("conversation_id"));
    }

    @Test
    public void multiSelectArchivesSpamsFlagsAndDeletes() {
        MainActivity activity = start(true);
        RecyclerView recycler = list(activity, R.id.inbox_recycler);
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        list(activity, R.id.inbox_recycler);

        // A long click enters action mode, and archiving ends it. After the database change, the
        // inbox drops to Bob's row only.
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertNotNull(activity.getActionMode());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_archive));
        confirm();
        settleUntil(() -> count("SELECT archive_sort_timestamp>0 FROM conversations WHERE _id=?", alice) == 1);
        assertNull(activity.getActionMode());
        settleUntil(() -> recycler.getAdapter().getItemCount() == 1);

        list(activity, R.id.inbox_recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The archive confirmation is still the latest dialog, so it is passed to `nextDialog` to
        // wait for the flag picker. Choosing row 1 stores flag_id 2, which the row's label view
        // shows as ORANGE.
        android.app.Dialog archiveDialog = ShadowDialog.getLatestDialog();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_flag));
        dialogRows(nextDialog(archiveDialog)).findViewHolderForAdapterPosition(1).itemView.performClick();
        confirm();
        settleUntil(() -> count("SELECT flag_id FROM conversations WHERE _id=?", bob) == 2);
        assertNull(activity.getActionMode());
        settleUntil(() -> ((LabelContainerLayout) list(activity, R.id.inbox_recycler).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.conversation_list_item_labels)).getFlag() == FlagEnum.ORANGE);
        // the drawer shows the new flag's child without leaving the screen
        settleUntil(() -> activity.getmDrawer().getDrawerItem(2L).getSubItems() != null
                && activity.getmDrawer().getDrawerItem(2L).getSubItems().size() == 1);

        list(activity, R.id.inbox_recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Marking Bob as spam must also clear his flag; `count` reads both NULL and 0 as 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_spam));
        confirm();
        settleUntil(() -> count("SELECT spam_sort_timestamp>0 FROM conversations WHERE _id=?", bob) == 1);
        assertEquals(0, count("SELECT flag_id FROM conversations WHERE _id=?", bob));

        // Drawer selection 5 opens a folder whose list is expected to hold only Bob's
        // conversation, which is then deleted from there.
        activity.getmDrawer().setSelection(5, true);
        settle();
        RecyclerView spam = list(activity, R.id.fragment_folder_recycler);
        settleUntil(() -> spam.getAdapter().getItemCount() == 1);
        list(activity, R.id.fragment_folder_recycler);
        spam.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_delete));
        confirm();
        settleUntil(() -> count("SELECT COUNT(*) FROM conversations WHERE _id=?", bob) == 0);
    }

    @Test
    public void deleteNeedsTheDefaultSmsApp() {
        // Both prompts are switched off first, and `start(false)` leaves the app as not the
        // default SMS app.
        SharedPreferencesHelper.setNeedShowLogInPrompt(false);
        SharedPreferencesHelper.setShowDefaultMessengerDialog(false);
        MainActivity activity = start(false);
        RecyclerView recycler = list(activity, R.id.inbox_recycler);
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        list(activity, R.id.inbox_recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_delete));
        // Delete is refused with a toast, and both conversations are still stored.
        assertEquals(app.getString(R.string.msg_need_set_default_app), ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("SELECT COUNT(*) FROM conversations"));
    }

    @Test
    public void drawerOpensFoldersAndListsLabels() {
        MainActivity activity = start(true);
        // Alice gets flag 3 and a label is created. The test then waits until drawer items 3 and 2
        // each list one child before clicking.
        AddFlagToConversationsAction.addFlagToConversations(alice, 3);
        createLabel("Work");
        settleUntil(() -> activity.getmDrawer().getDrawerItem(3L).getSubItems() != null
                && activity.getmDrawer().getDrawerItem(3L).getSubItems().size() == 1);
        settleUntil(() -> activity.getmDrawer().getDrawerItem(2L).getSubItems() != null
                && activity.getmDrawer().getDrawerItem(2L).getSubItems().size() == 1);

        IDrawerItem flagChild = (IDrawerItem) activity.getmDrawer().getDrawerItem(2L).getSubItems().get(0);
        // The flag child is clicked through the drawer's listener, which opens a folder containing
        // only Alice's conversation.
        activity.getmDrawer().getOnDrawerItemClickListener().onItemClick(null, 0, flagChild);
        settle();
        RecyclerView flagged = list(activity, R.id.fragment_folder_recycler);
        settleUntil(() -> flagged.getAdapter().getItemCount() == 1);
        list(activity, R.id.fragment_folder_recycler);
        assertEquals(ALICE, rowName(flagged, 0));

        // Selection 4 opens the archive folder, titled with the archive string. It is empty until
        // Alice is archived, and it must then show her row and stay visible.
        activity.getmDrawer().setSelection(4, true);
        settle();
        Fragment folder = activity.getSupportFragmentManager().findFragmentByTag(FolderFragment.FRAGMENT_TAG);
        assertEquals(app.getString(R.string.nav_drawer_archive), activity.getSupportActionBar().getTitle());
        assertNotNull(folder);
        // The empty archive shows its row once a later load has one.
        MoveToArchiveAction.markAsArchived(alice);
        RecyclerView archive = list(activity, R.id.fragment_folder_recycler);
        settleUntil(() -> archive.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, archive.getVisibility());

        // Selection 1 removes the folder fragment.
        activity.getmDrawer().setSelection(1, true);
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FolderFragment.FRAGMENT_TAG));
    }

    @Test
    public void labelFolderRenamesAndDeletesItsLabel() {
        MainActivity activity = start(true);
        String labelId = createLabel("Work");
        // Alice is assigned the new label, so its drawer child opens a folder with one row.
        Factory.get().getConversationLabelsProvider().replaceConversationLabels(alice, labelId).subscribe();
        settleUntil(() -> activity.getmDrawer().getDrawerItem(3L).getSubItems() != null
                && activity.getmDrawer().getDrawerItem(3L).getSubItems().size() == 1);
        activity.getmDrawer().getOnDrawerItemClickListener().onItemClick(null, 0,
                (IDrawerItem) activity.getmDrawer().getDrawerItem(3L).getSubItems().get(0));
        settle();
        RecyclerView rows = list(activity, R.id.fragment_folder_recycler);
        settleUntil(() -> rows.getAdapter().getItemCount() == 1);

        Fragment folder = activity.getSupportFragmentManager().findFragmentByTag(FolderFragment.FRAGMENT_TAG);
        folder.onOptionsItemSelected(new RoboMenuItem(R.id.action_folder_rename));
        AlertDialog rename = nextDialog(null);
        ((EditText) rename.findViewById(R.id.mainui_rename_label_text)).setText("Home ");
        confirm();
        settleUntil(() -> "Home".equals(room("SELECT labelName FROM labels WHERE id=?", labelId)));
        assertEquals("Home", activity.getSupportActionBar().getTitle());

        // Delete takes effect without a confirmation, removes the label row and closes the folder.
        folder.onOptionsItemSelected(new RoboMenuItem(R.id.action_folder_delete));
        settleUntil(() -> room("SELECT id FROM labels WHERE id=?", labelId) == null);
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FolderFragment.FRAGMENT_TAG));
    }

    @Test
    public void labelDialogSetsAndClearsLabels() {
        MainActivity activity = start(true);
        String labelId = createLabel("Work");
        RecyclerView recycler = list(activity, R.id.inbox_recycler);
        settleUntil(() -> recycler.getAdapter().getItemCount() == 2);
        list(activity, R.id.inbox_recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_label));
        AlertDialog dialog = nextDialog(null);
        RecyclerView labels = dialogRows(dialog);
        // Checking the first label row and confirming stores one `conversation_labels` row linking
        // Alice to the label.
        labels.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm();
        settleUntil(() -> labelId.equals(room("SELECT labelId FROM conversation_labels WHERE conversationId=?", alice)));

        list(activity, R.id.inbox_recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.inbox_action_menu_label));
        // The earlier dialog is passed to `nextDialog` so the wait ends only on the reopened one.
        // Its checkbox must reflect the stored label, and clicking it again clears the label.
        labels = dialogRows(nextDialog(dialog));
        assertTrue(((android.widget.CheckBox) labels.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.check_box)).isChecked());
        labels.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm();
        settleUntil(() -> room("SELECT labelId FROM conversation_labels WHERE conversationId=?", alice) == null);
    }

    @Test
    public void leavingRightAfterPickingALabelSearchIsSafe() {
        MainActivity activity = start(true);
        createLabel("Work");
        ViewGroup chips = activity.findViewById(R.id.mainui_search_labels);
        // The label's chip must exist before search opens and is clicked.
        settleUntil(() -> chips.getChildCount() == 1);
        activity.getOpenSearch();
        List<Throwable> crashes = new ArrayList<>();
        // As on a phone, an error no code catches ends the app.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            chips.getChildAt(0).performClick();
            // The activity is destroyed straight after the chip click, while the filtering it
            // started may still be posting results. Twenty rounds let those results arrive.
            main.pause().stop().destroy();
            for (int i = 0; i < 20; i++) {
                settle();
            }
        } finally {
            // The handler is reset even if a step throws, so later tests do not record into this
            // list.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void manageLabelsCreatesAndRefusesEmptyOrExistingNames() {
        // The label editor is built directly from `getIntentFor(app, false)`, without going
        // through the main screen.
        Activity activity = Robolectric.buildActivity(EditLabelActivity.class,
                EditLabelActivity.getIntentFor(app, false)).setup().get();
        settle();
        activity.findViewById(R.id.llCreateNewLabel).performClick();
        EditText name = activity.findViewById(R.id.etCreateNewLabel);
        // A name made only of spaces is refused with the empty-name toast.
        name.setText("   ");
        activity.findViewById(R.id.imgSaveCreateNewLabel).performClick();
        settle();
        assertEquals(app.getString(R.string.label_is_null_toast), ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are expected to be trimmed, so the row is found as 'Work'.
        name.setText(" Work ");
        activity.findViewById(R.id.imgSaveCreateNewLabel).performClick();
        settleUntil(() -> room("SELECT id FROM labels WHERE labelName='Work'") != null);

        activity.findViewById(R.id.llCreateNewLabel).performClick();
        // Saving the same name again shows the exists toast, and only one label row remains.
        name.setText("Work");
        activity.findViewById(R.id.imgSaveCreateNewLabel).performClick();
        settleUntil(() -> app.getString(R.string.label_is_exists_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", room("SELECT COUNT(*) FROM labels"));
    }

    @Test
    public void startsSignInAndDefaultAppPromptsUntilAnswered() {
        start(false);
        Intent dialog = null;
        Intent signIn = null;
        // Drains every started intent, keeping the last DialogActivity and TutorialSignIn ones.
        // Draining also empties the queue, so the final null check sees only intents from the
        // second start.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
             next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent().getClassName().equals(DialogActivity.class.getName())) {
                dialog = next;
            } else if (next.getComponent().getClassName().equals(TutorialSignIn.class.getName())) {
                signIn = next;
            }
        }
        assertNotNull(signIn);
        assertEquals(DialogActivity.DEFAULT_DIALOG, dialog.getIntExtra(DialogActivity.TYPE, -1));

        // Once both preferences are answered, a fresh start launches no activity.
        SharedPreferencesHelper.setShowDefaultMessengerDialog(false);
        SharedPreferencesHelper.setNeedShowLogInPrompt(false);
        start(false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

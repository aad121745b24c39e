/*
 * Tests the rule editor end to end under Robolectric with a paused main looper. Each test types
 * into fields, invokes the save menu item directly, and reads the result back from the rules
 * provider or from the snackbar. Filter rows live in RecyclerViews whose rows exist only after
 * layout, so the helpers settle the looper before looking a row up. The tests cover creating,
 * toggling, editing and deleting a type-1 rule, each refusal that save can show, filling sender
 * filters from picked contacts, and the feedback button's route to the About screen's feedback
 * tab.
 */
package com.brabetia.spamhound.ui.rules;

import static com.brabetia.spamhound.ui.rules.RulesTestSupport.await;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.confirmLatestDialog;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.lastSnackbarText;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.settle;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.filtering.FilterType;
import com.brabetia.spamhound.ui.activity.AboutActivity;
import com.brabetia.spamhound.ui.activity.RuleActivity;
import com.brabetia.spamhound.ui.view.BetterSpinner;
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RuleActivityTest {

    /**
     * Used both to build intents and to resolve the string resources that button labels and
     * snackbars are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blackRuleIsCreatedToggledEditedAndDeleted() {
        // An intent with only a rule type opens an empty editor for a new rule; type 1 is the
        // value asserted at the first check below.
        RuleActivity activity = open(RuleActivity.getIntentFor(app, 1));
        text(activity, R.id.activity_rule_title_edittext, "Lottery");
        filter(activity, R.id.activity_rule_sender_view_pager, 0, "+4412");
        // The body type is picked through the spinner as a user would, so the saved rule's body
        // filter type can be checked below.
        pickType(activity, R.id.bodyFilterTypeSpinner, FilterType.TYPE_REGULAR_EXPRESSION);
        filter(activity, R.id.activity_rule_body_view_pager, 0, "you (won|win)");
        save(activity);
        // Save finishes the screen only after its work completes, so the test waits for it rather
        // than asserting at once.
        until(activity::isFinishing);

        RuleEntity rule = onlyRule();
        assertEquals("Lottery", rule.getName());
        assertEquals(1, rule.getRuleType());
        assertTrue(rule.isActive());
        assertEquals(Arrays.asList("+4412"), patterns(rule.getSenderFilters()));
        assertEquals(FilterType.TYPE_REGULAR_EXPRESSION, rule.getBodyFilterType());
        assertEquals(Arrays.asList("you (won|win)"), patterns(rule.getBodyFilters()));

        // A reopened rule loads asynchronously; openRule waits until the title shows the stored
        // name before anything is touched.
        activity = openRule(rule);
        TextView activate = activity.findViewById(R.id.activateRuleBtn);
        // An active rule's toggle button offers to deactivate it.
        assertEquals(app.getString(R.string.deactivate_rule), activate.getText().toString());
        activate.performClick();
        // The test waits for the label to flip before reading the store, so the stored flag is
        // read after the toggle has been applied.
        until(() -> app.getString(R.string.activate_rule).equals(activate.getText().toString()));
        assertFalse(onlyRule().isActive());
        activate.performClick();
        until(() -> app.getString(R.string.deactivate_rule).equals(activate.getText().toString()));
        assertTrue(onlyRule().isActive());

        // Overwrites body row 0. After saving, exactly one body filter remains, holding the new
        // pattern.
        filter(activity, R.id.activity_rule_body_view_pager, 0, "jackpot\\d+");
        save(activity);
        until(activity::isFinishing);
        assertEquals(Arrays.asList("jackpot\\d+"), patterns(onlyRule().getBodyFilters()));

        activity = openRule(onlyRule());
        activity.findViewById(R.id.deleteRuleBtn).performClick();
        // Deletion also needs the dialog confirmed; only then does the screen finish and the store
        // become empty.
        confirmLatestDialog();
        until(activity::isFinishing);
        assertTrue(await(Factory.get().getRulesProvider().getRulesOnce()).isEmpty());
    }

    @Test
    public void saveRefusesEachInvalidRuleWithItsMessage() {
        // A stored rule with sender "+1", regex body "a+" and the name "Taken". The later edits
        // are built to collide with it on name and then on filters.
        RuleEntity taken = RuleEntity.create("Taken", 1);
        taken.setSenderFilters(new ArrayList<>(Arrays.asList(FilterEntity.create(taken.getId(), 0, "+1"))));
        taken.setBodyFilterType(FilterType.TYPE_REGULAR_EXPRESSION);
        taken.setBodyFilters(new ArrayList<>(Arrays.asList(FilterEntity.create(taken.getId(), 1, "a+"))));
        await(Factory.get().getRulesProvider().saveRule(taken, false));

        RuleActivity activity = open(RuleActivity.getIntentFor(app, 1));
        // A fresh editor has no filters, so the first refusal is for empty filters.
        assertRefused(activity, R.string.error_empty_filters);

        filter(activity, R.id.activity_rule_sender_view_pager, 0, "+1");
        // Clicking the sender title adds a second sender row, which the next line fills as row 1.
        activity.findViewById(R.id.activity_rule_sender_title).performClick();
        settle();
        filter(activity, R.id.activity_rule_sender_view_pager, 1, "+1");
        // Two sender rows that are both "+1" are refused as matching filters.
        assertRefused(activity, R.string.error_matching_filters);

        filter(activity, R.id.activity_rule_sender_view_pager, 1, "+2");
        pickType(activity, R.id.bodyFilterTypeSpinner, FilterType.TYPE_REGULAR_EXPRESSION);
        // "a(" has an unclosed group, so as a regular expression it is refused as an invalid
        // filter.
        filter(activity, R.id.activity_rule_body_view_pager, 0, "a(");
        assertRefused(activity, R.string.error_invalid_filters);

        filter(activity, R.id.activity_rule_body_view_pager, 0, "a+");
        text(activity, R.id.activity_rule_title_edittext, "Taken");
        // With the filters now valid, the only conflict left is the name of the stored rule.
        assertRefused(activity, R.string.error_rule_name_taken);
        // The same "a(" is refused again under the contains-URL type. The taken-name message shown
        // in between means this wait cannot be met by the earlier snackbar.
        pickType(activity, R.id.bodyFilterTypeSpinner, FilterType.TYPE_CONTAINS_URL);
        filter(activity, R.id.activity_rule_body_view_pager, 0, "a(");
        assertRefused(activity, R.string.error_invalid_filters);
        pickType(activity, R.id.bodyFilterTypeSpinner, FilterType.TYPE_REGULAR_EXPRESSION);
        filter(activity, R.id.activity_rule_body_view_pager, 0, "a+");

        // With the name "Other" and sender row 1 deleted, the editor holds sender "+1" and regex
        // body "a+". These filters are the same as the stored rule's, which gives the
        // already-exists refusal.
        text(activity, R.id.activity_rule_title_edittext, "Other");
        RecyclerView senders = activity.findViewById(R.id.activity_rule_sender_view_pager);
        senders.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteFilterIv).performClick();
        settle();
        assertRefused(activity, R.string.error_rule_already_exists);
        // None of the refused saves stored anything, so only "Taken" exists.
        assertEquals(1, await(Factory.get().getRulesProvider().getRulesOnce()).size());
    }

    @Test
    public void senderFiltersComeFromThePickedContacts() {
        // Serves the contacts authority from ContactsProviderStandIn, so the rows added below are
        // what the picker reads.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Four numbers under three names. The picker lists one row per name, which gives the count
        // of 3 checked below.
        addContact("Ann", "+111");
        addContact("Ann", "+112");
        addContact("Bob", "+222");
        addContact("Cy", "+333");

        RuleActivity activity = open(RuleActivity.getIntentFor(app, 1));
        activity.findViewById(R.id.addFromContactsRuleBtn).performClick();
        // The button starts the picker for a result. Robolectric records that request instead of
        // running the picker, so the test builds the picker itself from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiContactPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        MultiContactPickerActivity picker =
                Robolectric.buildActivity(MultiContactPickerActivity.class, request.intent).setup().get();
        // The picker's root holds the contact list as child 0 and the button that returns the
        // selection as child 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        assertEquals(3, list.getCount());
        list.setItemChecked(0, true);
        // Rows 0 and 2 are Ann and Cy, so the result carries Ann's two numbers and Cy's one:
        // "+111", "+112" and "+333".
        list.setItemChecked(2, true);
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Hands the picker's result intent back to the rule screen as if the picker had returned.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle();
        // The title is filled from the first picked contact, and one sender row is made per
        // number.
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.activity_rule_title_edittext)).getText().toString());
        RecyclerView senders = activity.findViewById(R.id.activity_rule_sender_view_pager);
        assertEquals(3, senders.getAdapter().getItemCount());
        assertEquals(Arrays.asList("+111", "+112", "+333"), Arrays.asList(filterField(senders, 0).getText().toString(),
                filterField(senders, 1).getText().toString(), filterField(senders, 2).getText().toString()));
    }

    @Test
    public void feedbackButtonOpensAboutOnItsFeedbackTab() {
        // Type 0 is enough here, because only the feedback button is used.
        RuleActivity activity = open(RuleActivity.getIntentFor(app, 0));
        activity.findViewById(R.id.feedbackBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        settle();
        ViewPager pager = about.findViewById(R.id.view_pager);
        // The About screen opens on the page whose title is the feedback string.
        assertEquals(app.getString(R.string.feedback), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }

    private RuleActivity open(Intent intent) {
        // setup() runs the lifecycle through resume; settling afterwards lets the screen's loading
        // and layout run.
        RuleActivity activity = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private RuleActivity openRule(RuleEntity rule) {
        RuleActivity activity = open(RuleActivity.getIntentFor(app, rule.getId(), rule.getRuleType()));
        // Seeing the stored name in the title shows that the rule has loaded. The extra settle
        // lets its filter rows bind before callers look them up.
        until(() -> rule.getName().equals(
                ((TextView) activity.findViewById(R.id.activity_rule_title_edittext)).getText().toString()));
        settle();
        return activity;
    }

    /**
     * Saves, waits for the given message in the latest snackbar, and then checks the screen stayed
     * open. Callers alternate messages, so a snackbar left over from the previous refusal never
     * meets the wait.
     */
    private void assertRefused(RuleActivity activity, int message) {
        save(activity);
        until(() -> app.getString(message).equals(lastSnackbarText(activity)));
        assertFalse(activity.isFinishing());
    }

    private static void save(RuleActivity activity) {
        // Calls the menu handler directly with a fake item, so no menu needs to be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rules_save));
        settle();
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void filter(Activity activity, int listId, int row, String value) {
        // Settling first lays out the list. Without it, findViewHolderForAdapterPosition can
        // return null for a new row, and the lookup fails.
        settle();
        filterField(activity.findViewById(listId), row).setText(value);
    }

    private static EditText filterField(RecyclerView list, int row) {
        // Returns the filter text field of a row that is already laid out; callers settle before
        // calling it.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.filterContentEt);
    }

    /** Picks the filter type from the spinner's drop-down as a tap on its row does. */
    private static void pickType(Activity activity, int spinnerId, int type) {
        BetterSpinner spinner = activity.findViewById(spinnerId);
        // Opening the drop-down is what fills the popup, and the assertion checks that it did.
        spinner.performClick();
        assertTrue(spinner.isPopupShowing());
        ListAdapter adapter = spinner.getAdapter();
        int i = 0;
        // Item ids are compared with the type constant, so the loop stops at the row for that
        // type. It has no upper bound, so the type must be present in the adapter.
        while (adapter.getItemId(i) != type) {
            i++;
        }
        // Sets the text the way the widget does on a selection, using the adapter filter's string
        // for that item.
        spinner.setText(((Filterable) adapter).getFilter().convertResultToString(adapter.getItem(i)));
        // The listener is called with null parent and view, as only the position and id are passed
        // on.
        spinner.getOnItemClickListener().onItemClick(null, null, i, adapter.getItemId(i));
        spinner.dismissDropDown();
        settle();
    }

    private RuleEntity onlyRule() {
        List<RuleEntity> rules = await(Factory.get().getRulesProvider().getRulesOnce());
        // Fails unless exactly one rule is stored, so each test that uses this helper must leave a
        // single rule.
        assertEquals(1, rules.size());
        return rules.get(0);
    }

    private static List<String> patterns(List<FilterEntity> filters) {
        List<String> patterns = new ArrayList<>();
        for (FilterEntity filter : filters) {
            patterns.add(filter.getPattern());
        }
        return patterns;
    }

    private void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        // Inserts through the content resolver, so it depends on the provider registered at the
        // start of the contacts test.
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }
}

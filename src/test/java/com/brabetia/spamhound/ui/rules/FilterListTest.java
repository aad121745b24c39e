/*
 * A Robolectric test of the filters screen reached through the main activity's drawer. It saves
 * rules into the rules provider before the activity starts, then finds the filters fragment and
 * tells its two rule lists apart by the titles their rows show. The test checks the editor title
 * that the add button leads to, selects two rows with a long press followed by a tap, and deletes
 * them through the menu and a confirmation dialog. Waiting and dialog handling come from the
 * RulesTestSupport helpers, and the result is checked both in the provider and in the list.
 */
package com.brabetia.spamhound.ui.rules;

import static com.brabetia.spamhound.ui.rules.RulesTestSupport.await;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.confirmLatestDialog;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.settle;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.ui.activity.MainActivity;
import com.brabetia.spamhound.ui.activity.RuleActivity;
import com.brabetia.spamhound.ui.fragments.SMSFilterFragment;
import com.brabetia.spamhound.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The filters screen opened from the drawer: its black and white tabs and the bulk delete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tabsListTheirRulesAndLongPressSelectionDeletesSeveral() {
        // Two rules of type 1 and one of type 0; the test expects the type-1 rules together in one
        // list, which it calls black, and the type-0 rule in the other.
        saveRule("Alpha", 1, "+1");
        saveRule("Beta", 1, "+2");
        saveRule("Home", 0, "+3");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        SharedPreferencesHelper.setShowTutorial();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.getIntentFor(app, false))
                .setup().get();
        settle();
        // Selects the seventh drawer entry by index and fires its listener, so this step depends
        // on the drawer's item order.
        main.getmDrawer().setSelection(6, true);
        settle();
        // If several filter fragments are attached the last one is kept; if none is, the variable
        // stays null and the next line fails.
        SMSFilterFragment filters = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SMSFilterFragment) {
                filters = (SMSFilterFragment) fragment;
            }
        }
        View root = filters.getView();
        // list() falls back to the first list until a title appears, so the condition holds only
        // once both titles show up in lists of the expected sizes.
        until(() -> titles(list(root, "Alpha")).size() == 2 && titles(list(root, "Home")).size() == 1);
        RecyclerView black = list(root, "Alpha");
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(black));
        assertEquals(Arrays.asList("Home"), titles(list(root, "Home")));

        root.findViewById(R.id.fragment_filter_action_button).performClick();
        // The button's intent is captured and RuleActivity is then built from it by hand, because
        // the shadow only records started activities and does not launch them.
        Intent add = shadowOf(main).getNextStartedActivity();
        RuleActivity editor = Robolectric.buildActivity(RuleActivity.class, add).setup().get();
        assertEquals(app.getString(R.string.add_black_rule),
                ((Toolbar) editor.findViewById(R.id.activity_rule_toolbar)).getTitle().toString());

        // The long press starts selection mode with the first row, and the following tap adds the
        // second row.
        row(black, 0).performLongClick();
        settle();
        row(black, 1).performClick();
        settle();
        // The toolbar title becomes the rules_selected string formatted with the count, here 2.
        assertEquals(app.getString(R.string.rules_selected, 2),
                ((Toolbar) root.findViewById(R.id.toolbar_sms)).getTitle().toString());
        filters.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_icon));
        // Accepts the confirmation dialog shown by the remove item; nothing is deleted before
        // this.
        confirmLatestDialog();
        // The deletion is complete once the provider holds only one rule, which has to be the rule
        // in the other tab.
        until(() -> await(Factory.get().getRulesProvider().getRulesOnce()).size() == 1);
        assertEquals("Home", await(Factory.get().getRulesProvider().getRulesOnce()).get(0).getName());
        // The black list then has to refresh down to no rows.
        until(() -> black.getAdapter().getItemCount() == 0);
    }

    private static void saveRule(String name, int type, String sender) {
        // The rule's id is read right after create() to link its one sender filter, so create()
        // must assign the id before saving.
        RuleEntity rule = RuleEntity.create(name, type);
        rule.setSenderFilters(new ArrayList<>(Arrays.asList(FilterEntity.create(rule.getId(), 0, sender))));
        // await() blocks until the save completes, so every rule exists before the activity is
        // built.
        await(Factory.get().getRulesProvider().saveRule(rule, false));
    }

    /** The rule list whose rows include the given title, or any list when none has it yet. */
    private static RecyclerView list(View root, String title) {
        // Collects every filter list under the root; lists.get(0) throws if the fragment has none.
        List<RecyclerView> lists = new ArrayList<>();
        collect(root, lists);
        for (RecyclerView list : lists) {
            if (titles(list).contains(title)) {
                return list;
            }
        }
        return lists.get(0);
    }

    private static void collect(View view, List<RecyclerView> lists) {
        // A matching view is added without searching inside it, so lists are never nested in the
        // result.
        if (view.getId() == R.id.fragment_filter_recycler) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /**
     * Reads only attached children, so only rows that are laid out are counted.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_rule_title_text)).getText().toString());
        }
        return titles;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_rule_parent_layout);
    }
}

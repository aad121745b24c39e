/*
 * Tests the account-management screen under Robolectric against Firebase auth and database. The
 * test signs in, empties the remote "app" tree, and saves one rule and one label locally. It then
 * presses push-all, delete-remote and sign-out in turn, and polls the database after each step
 * until the expected paths appear or vanish. The before hook trims the FirebaseAuth listener list
 * by reflection, and the after hook signs out so the next test starts with no user. The remote
 * helper reads a path once and waits for the callback, because the database answers
 * asynchronously.
 */
package com.brabetia.spamhound.ui.rules;

import static com.brabetia.spamhound.ui.rules.RulesTestSupport.await;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.confirmLatestDialog;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.settle;
import static com.brabetia.spamhound.ui.rules.RulesTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.ui.activity.manage_accounts.view.ManageAccountsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ManageAccountsActivityTest {

    @Before
    public void keepOnlyThisAppsSyncManager() throws Exception {
        // Each earlier test's application left its sync manager listening in this shared
        // sandbox; their uploads would land after the remote copy is cleared below.
        Field listeners = FirebaseAuth.class.getDeclaredField("listeners");
        // Lets reflection read the field whatever its declared access.
        listeners.setAccessible(true);
        List<?> list = (List<?>) listeners.get(FirebaseAuth.getInstance());
        // Keeps only the last entry: with three listeners, indexes 0 and 1 are removed and index 2
        // stays. This needs at least one listener, because subList(0, -1) is not a valid range.
        list.subList(0, list.size() - 1).clear();
    }

    @After
    public void signOut() {
        // Signing out here means a failed assertion in the test cannot leave a user signed in for
        // later tests in the same sandbox.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void pushesAllDeletesTheRemoteCopyAndSignsOut() {
        // The uid keys every per-user remote path checked below, such as app/rules/<uid>/<ruleId>.
        String uid = FirebaseAuth.getInstance().signInWithProvider("google.com", null).getUid();
        // Signing in uploads the settings; they are cleared once that upload has landed.
        until(() -> remote("app/settings/" + uid).exists());
        FirebaseDatabase.getInstance().getReference().child("app").removeValue();
        RuleEntity rule = RuleEntity.create("Ads", 1);
        rule.setSenderFilters(new ArrayList<>(Arrays.asList(FilterEntity.create(rule.getId(), 0, "+900"))));
        await(Factory.get().getRulesProvider().saveRule(rule, false));
        await(Factory.get().getLabelsProvider().createLabel("Work", null, false));
        // Neither local save put anything remote, so whatever appears after the push button is
        // clicked comes from that button alone.
        assertFalse(remote("app").exists());

        ManageAccountsActivity activity = Robolectric.buildActivity(ManageAccountsActivity.class).setup().get();
        settle();
        // Setup and settling must finish before the list is read, or the adapter may not yet hold
        // its single item.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        activity.findViewById(R.id.pushAllBtn).performClick();
        // Waits until all three kinds of data have landed: the rule under its own id, exactly one
        // label, and the settings.
        until(() -> remote("app/rules/" + uid + "/" + rule.getId()).exists()
                && remote("app/labels/" + uid).getChildrenCount() == 1
                && remote("app/settings/" + uid).exists());

        activity.findViewById(R.id.deleteRemoteBtn).performClick();
        until(() -> !remote("app/rules/" + uid).exists() && !remote("app/labels/" + uid).exists()
                && !remote("app/settings/" + uid).exists());
        // Deleting the remote copy leaves the local store alone, so the one rule is still there.
        assertEquals(1, await(Factory.get().getRulesProvider().getRulesOnce()).size());

        activity.findViewById(R.id.signOutBtn).performClick();
        // Sign-out goes through a confirmation dialog, and the user is cleared and the screen
        // finished only after its positive button.
        confirmLatestDialog();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the current value at a path. If the read is cancelled, onCancelled stores nothing,
     * so the wait below fails with "condition not reached" after its 300 polls.
     */
    private static DataSnapshot remote(String path) {
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot.set(data);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        until(() -> snapshot.get() != null);
        return snapshot.get();
    }
}

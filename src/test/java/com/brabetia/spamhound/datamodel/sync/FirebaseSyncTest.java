/*
 * Drives the app's remote sync end to end inside the Robolectric sandbox: sign-in through the
 * prompt screen, pushes of rules, labels and settings, and the downloads run when the scheduled
 * alarms fire. Every test begins with setUp, which resets state that outlives one test. Background
 * work is then awaited through until and idle, which pump the paused main looper while the io
 * threads run. Signing in leads to three scheduled alarms and signing out removes them. Remote
 * data is read from paths of the form app/kind/uid/id.
 */
package com.brabetia.spamhound.datamodel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.FieldType;
import com.brabetia.spamhound.datamodel.new_data.rules.extra.RuleType;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.FilterEntity;
import com.brabetia.spamhound.datamodel.new_data.rules.local.entity.RuleEntity;
import com.brabetia.spamhound.ui.activity.TutorialSignIn;
import com.brabetia.spamhound.util.SharedPreferencesHelper;
import com.firebase.ui.auth.ui.idp.SingleSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import io.reactivex.Completable;
import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Sign-in, upload on change and the repeating downloads, against the
 * in-process remote store, with the app started as MainApplication starts it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirebaseSyncTest {

    @Before
    public void setUp() throws Exception {
        // ButterKnife re-enables clicks by a post to the main looper; a test that ended before
        // that post ran leaves clicks off in this shared sandbox
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        // The field is static, so passing null as the receiver sets it once for every listener in
        // the process.
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        // the sign-in and the remote tree live as long as the process, so each test starts clean,
        // with only this test's app listening to the sign-in
        Field listeners = FirebaseAuth.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<?> list = (List<?>) listeners.get(FirebaseAuth.getInstance());
        // Clears every listener except the last one in the list, so the signOut that follows
        // reaches only that one.
        list.subList(0, list.size() - 1).clear();
        FirebaseAuth.getInstance().signOut();
        // The sign-out's follow-up work gets about 30 rounds of idling and sleeping before the
        // remote tree is wiped.
        settle();
        // Writing null at the root removes the whole remote tree.
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    @Test
    public void signInThroughThePromptStartsTheDownloadsAndSignOutStopsThem() {
        // setup() takes the prompt through create, start and resume, so its button is laid out and
        // clickable.
        ActivityController<TutorialSignIn> prompt = Robolectric.buildActivity(TutorialSignIn.class).setup();
        prompt.get().findViewById(R.id.signInGoogleBtn).performClick();
        // The click must start the sign-in screen for a result rather than sign in directly.
        ShadowActivity.IntentForResult request = shadowOf(prompt.get()).getNextStartedActivityForResult();
        assertEquals(SingleSignInActivity.class.getName(), request.intent.getComponent().getClassName());

        // Creating the sign-in activity from the very request intent makes it finish at once with
        // a result, which is handed back to the prompt as Android does on return.
        SingleSignInActivity signIn = Robolectric.buildActivity(SingleSignInActivity.class, request.intent).create().get();
        assertTrue(signIn.isFinishing());
        shadowOf(prompt.get()).receiveResult(request.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());

        // After the result, a user must be signed in under the GoogleAuthProvider id, the prompt
        // must no longer be wanted, and the prompt must close itself.
        assertEquals(GoogleAuthProvider.PROVIDER_ID, FirebaseAuth.getInstance().getCurrentUser().getProviderId());
        assertFalse(SharedPreferencesHelper.isNeedShowLogInPrompt());
        assertTrue(prompt.get().isFinishing());
        // The wait ends once three alarms are scheduled, and it fails after about 1000 rounds if
        // that never happens.
        until(() -> alarms().getScheduledAlarms().size() == 3);

        FirebaseAuth.getInstance().signOut();
        // A single idle of the main looper is enough for sign-out to cancel every alarm.
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void signedInWritesReachTheRemoteStoreUnderTheUser() {
        // The uid returned here is the key under which every remote path below is read.
        String uid = signIn();
        // the body list keeps the empty row that a new rule starts with
        RuleEntity rule = rule("ads", "+15550100", null);
        // The save goes through the rules provider, which is the path that uploads while a user is
        // signed in.
        await(Factory.get().getRulesProvider().saveRule(rule));

        DataSnapshot remote = remote("app/rules/" + uid + "/" + rule.getId());
        assertEquals("ads", remote.child("name").getValue());
        // The database returns whole numbers as Long, so the rule type is compared as 1L.
        assertEquals(1L, remote.child("ruleType").getValue());
        assertEquals("+15550100", remote.child("sender/0/pattern").getValue());
        // Only the sender row with a pattern is uploaded, and the body row with a null pattern
        // leaves no body node at all.
        assertEquals(1, remote.child("sender").getChildrenCount());
        assertFalse(remote.child("body").exists());

        // Toggling the active state must update the isActive child of the same remote rule.
        await(Factory.get().getRulesProvider().changeRuleActiveState(rule.getId(), false));
        assertEquals(false, remote("app/rules/" + uid + "/" + rule.getId() + "/isActive").getValue());

        await(Factory.get().getLabelsProvider().createLabel("Work", null));
        // The label id is assigned locally, so the label is looked up by name to build its remote
        // path.
        LabelEntity label = Factory.get().getRoomDB().getLabelsDao().findLabelWithName("Work");
        assertEquals("Work", remote("app/labels/" + uid + "/" + label.getId() + "/name").getValue());

        // Only blockLinks is checked among the settings written.
        await(Factory.get().getUserSettingsProvider().saveSettings(true, false, true));
        assertEquals(true, remote("app/settings/" + uid + "/blockLinks").getValue());

        await(Factory.get().getRulesProvider().deleteRules(rule.getId()));
        // Deleting the user's only rule leaves the user's node empty, and the database drops empty
        // nodes, so the whole uid path is gone.
        assertFalse(remote("app/rules/" + uid).exists());
    }

    @Test
    public void signedOutNothingIsSent() {
        // Both filters have patterns here, so the local save keeps the rule whole.
        RuleEntity rule = rule("ads", "+15550100", "win");
        await(Factory.get().getRulesProvider().saveRule(rule));
        await(Factory.get().getLabelsProvider().createLabel("Work", null));

        // The local store has the rule while nothing at all exists under app remotely, since no
        // user is signed in.
        assertEquals(1, Factory.get().getRoomDB().getRulesDao().getRulesSingle().blockingGet().size());
        assertFalse(remote("app").exists());
    }

    @Test
    public void ruleAndLabelWrittenByAnotherDeviceArriveWithTheDownload() {
        String uid = signIn();
        // The map follows the remote rule layout: the rule type as a number, the active flag, and
        // sender and body as lists of pattern maps.
        Map<String, Object> rule = new HashMap<>();
        rule.put("name", "promo");
        rule.put("ruleType", RuleType.BLACK_RULE);
        rule.put("isActive", true);
        rule.put("sender", Arrays.asList(map("pattern", "+15550199")));
        rule.put("body", Arrays.asList(map("pattern", "free"), map("pattern", "prize")));
        // An unrecognized key must not stop the rule from being read.
        rule.put("unknownKey", "ignored");
        FirebaseDatabase.getInstance().getReference().child("app/rules/" + uid)
                .updateChildren(map("-remoteRule", rule));
        // The label's key is expected to become its local id, as the lookup at the end shows.
        FirebaseDatabase.getInstance().getReference().child("app/labels/" + uid)
                .updateChildren(map("-remoteLabel", map("name", "Bills")));

        ShadowAlarmManager alarms = alarms();
        // Firing every scheduled alarm by hand runs all the downloads now, without waiting for
        // their intervals.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // idle delivers what the alarms started on the main looper, and drainBackgroundWork then
        // waits for the queued download work.
        idle();
        drainBackgroundWork();

        // Only the downloaded rule exists, so the black-rule list must hold exactly it, with one
        // sender filter and two body filters.
        List<RuleEntity> rules = await(Factory.get().getRulesProvider().getRulesOnce(RuleType.BLACK_RULE));
        assertEquals(1, rules.size());
        assertEquals("promo", rules.get(0).getName());
        assertEquals("+15550199", rules.get(0).getSenderFilters().get(0).getPattern());
        assertEquals(2, rules.get(0).getBodyFilters().size());
        assertEquals("Bills", Factory.get().getRoomDB().getLabelsDao().getLabelsSync("-remoteLabel").get(0).getName());
    }

    // helpers

    /** Queued after the downloads: the single background worker runs it once they are done. */
    private static class Drain extends Action {
        /**
         * Counted down on the worker; the latch lets the test thread see that the action has run.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        protected Bundle executeAction() {
            done.countDown();
            return null;
        }
    }

    private static void drainBackgroundWork() {
        Drain drain = new Drain();
        // start queues this action behind whatever the downloads queued.
        drain.start();
        until(() -> drain.done.getCount() == 0);
        // A last idle runs anything the finished work posted back to the main looper.
        idle();
    }

    /** Signs in and waits until the sign-in's push has finished and the downloads are scheduled. */
    private static String signIn() {
        // Signs in directly, without the prompt screens that the first test goes through.
        String uid = FirebaseAuth.getInstance().signInWithProvider(GoogleAuthProvider.PROVIDER_ID, null).getUid();
        until(() -> alarms().getScheduledAlarms().size() == 3);
        return uid;
    }

    private static RuleEntity rule(String name, String sender, String body) {
        RuleEntity rule = RuleEntity.create(name, RuleType.BLACK_RULE);
        // Arrays.asList gives fixed-size lists of one row each, and a null sender or body is
        // passed on as that row's pattern.
        rule.setSenderFilters(Arrays.asList(FilterEntity.create(rule.getId(), FieldType.FIELD_SENDER, sender)));
        rule.setBodyFilters(Arrays.asList(FilterEntity.create(rule.getId(), FieldType.FIELD_BODY, body)));
        return rule;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static DataSnapshot remote(String path) {
        // The one-element array lets the anonymous listener hand back a result, since a captured
        // local must be effectively final.
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            // A cancelled read leaves the result null.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Returns what the listener stored before addListenerForSingleValueEvent returned; the
        // tests rely on the in-process store answering at once, and otherwise this is null.
        return result[0];
    }

    private static ShadowAlarmManager alarms() {
        // This is the shadow of the application's alarm manager, whose scheduled list the tests
        // count and fire.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static void await(Completable completable) {
        // test() subscribes at once, the loop waits until it completes or fails, and any error
        // then fails the test.
        TestObserver<Void> observer = completable.test();
        until(observer::isTerminated);
        observer.assertNoErrors();
    }

    private static <T> T await(io.reactivex.Single<T> single) {
        TestObserver<T> observer = single.test();
        until(observer::isTerminated);
        observer.assertNoErrors();
        // Returns the first emitted value; a Single emits at most one.
        return observer.values().get(0);
    }

    /** Lets the io threads and the main looper finish what they have started. */
    private static void settle() {
        // Thirty rounds of idling plus 10 ms sleeps give the io threads about 300 ms of real time.
        for (int i = 0; i < 30; i++) {
            idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        // In paused looper mode, tasks posted to the main looper run only when the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the io threads work. */
    private static void until(BooleanSupplier condition) {
        // At most 1000 rounds of at least 10 ms each, so a condition that never holds fails after
        // roughly ten seconds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            sleep();
        }
        // The condition is checked once more, so one reached on the last round still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}

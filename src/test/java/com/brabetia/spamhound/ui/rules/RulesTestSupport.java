/*
 * Helpers that drive the paused main looper while background threads work, turn RxJava Singles and
 * Completables into blocking results, and read the screen. until is the core: every other waiting
 * helper polls through it. When a condition is never met, the test fails with an assertion instead
 * of hanging.
 */
package com.brabetia.spamhound.ui.rules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetia.spamhound.R;

import org.robolectric.shadows.ShadowDialog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.util.function.BooleanSupplier;

/** Waiting on the app's background work and reading what the screens show. */
final class RulesTestSupport {

    private RulesTestSupport() {
    }

    /** Runs the main looper until the condition holds, letting the io threads work meanwhile. */
    static void until(BooleanSupplier condition) {
        // At most 300 rounds with a 10 ms sleep after each failed check, so a condition that never
        // holds fails after roughly three seconds plus the looper work.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling; the loop is not cut short.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the loop ends, so the failure message is raised only if the
        // condition is still false.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static void settle() {
        int[] rounds = {0};
        // The condition is false for its first ten checks, so this runs 11 idle passes and 10
        // sleeps, about 100 ms of settling.
        until(() -> ++rounds[0] > 10);
    }

    static <T> T await(Single<T> single) {
        // test() subscribes at once and records values and errors for the wait below.
        TestObserver<T> observer = single.test();
        until(() -> observer.valueCount() > 0 || observer.errorCount() > 0);
        // An error from the Single fails the test here; otherwise the first emitted value is
        // returned.
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    static void await(Completable completable) {
        TestObserver<Void> observer = completable.test();
        // Waits for completion or an error, and fails the test on an error.
        until(() -> observer.completions() > 0 || observer.errorCount() > 0);
        observer.assertNoErrors();
    }

    /** Text of the last snackbar added to the activity's views, or null. */
    static String lastSnackbarText(Activity activity) {
        return lastText(activity.getWindow().getDecorView(), R.id.snackbar_text);
    }

    private static String lastText(View view, int id) {
        // Searches depth first. A later match replaces an earlier one, so the last matching view
        // in child order wins.
        String found = view.getId() == id ? ((TextView) view).getText().toString() : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = lastText(((ViewGroup) view).getChildAt(i), id);
                if (child != null) {
                    found = child;
                }
            }
        }
        return found;
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles so that the work started by the button has run before the caller checks its
        // effects.
        settle();
    }
}

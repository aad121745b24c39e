/*
 * Robolectric tests that drive the onboarding pages and the default-messenger dialog by clicking
 * their buttons. They check the system intents those clicks start and how each screen reacts to
 * the results handed back. Every step that posts work is followed by idle(), so page changes and
 * posted clicks finish before the shown text or the next started activity is read.
 */
package com.brabetia.spamhound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brabetia.spamhound.ui.activity.DialogActivity;
import com.brabetia.spamhound.ui.activity.MainActivity;
import com.brabetia.spamhound.ui.activity.TutorialActivity;
import com.brabetia.spamhound.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The application supplies the expected strings and the package name, and it is where the
     * permissions are granted.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper frame by frame for two seconds: posted clicks and page slides finish. */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void onboardingAsksForTheDefaultAppThenThePermissionsThenOpensTheInbox() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView title = tutorial.findViewById(R.id.tv_tutorial_title);
        // The first Next moves from the first page to the second; the title is read only after
        // idling, once the slide has finished.
        tutorial.findViewById(R.id.btn_tutorial_next).performClick();
        idle();
        assertEquals(app.getString(R.string.tutorial_second_title), title.getText().toString());

        tutorial.findViewById(R.id.btn_tutorial_next).performClick();
        // Next on the second page does not turn the page; it asks the system for the
        // change-default-SMS screen for a result, naming this app in the package extra.
        ShadowActivity.IntentForResult request = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
        assertEquals(app.getPackageName(), request.intent.getStringExtra("package"));
        // declined: page 2 stays and Skip leads on to the permissions
        shadowOf(tutorial).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result is processed before Skip is pressed, so Skip acts on the second
        // page that stays shown.
        idle();
        tutorial.findViewById(R.id.btn_tutorial_skip).performClick();
        idle();
        assertEquals(app.getString(R.string.tutorial_third_title), title.getText().toString());

        // Next on the third page is expected to request exactly these five permissions, in this
        // order.
        tutorial.findViewById(R.id.btn_tutorial_next).performClick();
        idle();
        String[] permissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
        ShadowActivity.PermissionsRequest asked = shadowOf(tutorial).getLastRequestedPermission();
        assertArrayEquals(permissions, asked.requestedPermissions);
        // Permissions are granted before the callback runs, so any permission check the activity
        // makes inside it agrees with the all-granted result array.
        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The user's acceptance is played by calling the callback directly with the request code
        // the activity itself used.
        tutorial.onRequestPermissionsResult(asked.requestCode, permissions, granted);
        // No idle happens here, so the test expects MainActivity to be started within the callback
        // itself.
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void defaultMessengerDialogYesAsksToBecomeDefaultAndNoStopsAsking() {
        // The TYPE extra selects which dialog DialogActivity shows; the same intent is reused for
        // both cases below.
        Intent intent = new Intent(app, DialogActivity.class).putExtra(DialogActivity.TYPE, DialogActivity.DEFAULT_DIALOG);
        DialogActivity yes = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Yes must lead to the system change-default request, and a RESULT_OK answer to it must
        // finish the activity.
        ShadowActivity.IntentForResult request = shadowOf(yes).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
        shadowOf(yes).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(yes.isFinishing());

        // A second activity is built, so the latest dialog now belongs to it and its No button is
        // the one clicked.
        DialogActivity no = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // No must store a preference that stops the dialog from being offered again, besides
        // closing the activity.
        assertFalse(SharedPreferencesHelper.shouldShowDefaultMessengerDialog());
        assertTrue(no.isFinishing());
    }
}

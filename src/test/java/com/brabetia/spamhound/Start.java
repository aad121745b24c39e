package com.brabetia.spamhound;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.brabetia.spamhound.util.SharedPreferencesHelper;

import host.ContactsProviderStandIn;
import host.TelephonyProviderStandIn;

/**
 * The start command (README): runs the app under Robolectric as a phone would. Robolectric creates
 * MainApplication; this does the host's part that Robolectric lacks: it registers the stand-ins for
 * the system providers, launches the MAIN/LAUNCHER activity and then each activity and service the
 * app starts, writes a PNG of the screen to target/ and prints the activity shown, the texts on
 * screen and the posted notifications. Options (system properties): start.ready=true for an install
 * that has seen the tutorial, is the default SMS app and has its permissions;
 * start.steps="click:ID;tap:TEXT;longtap:TEXT;text:ID=VALUE;menu:ID;back;sms:FROM=BODY;notification:TITLE;grant;radio:OK;answer:OK;wait"
 * to act on the screen shown, one step after another (a screenshot after each); start.sims="NAME;NAME"
 * for one active SIM per name (subscription ids 1, 2, ... in order).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    /** The last system screen the app opened for a result, and the activity that opened it. */
    private ShadowActivity.IntentForResult systemRequest;
    private Activity systemCaller;
    private int shot;

    @Test
    public void start() throws Exception {
        // Windows draw each frame as on a phone (Robolectric skips it), so what moves as it draws, like the
        // drawer's slide, goes on while the screen settles.
        ShadowView.setUseRealDrawTraversals(true);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "sms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms");
        Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        if (Boolean.getBoolean("start.ready")) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                    Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE);
            SharedPreferencesHelper.setShowTutorial();
        }
        List<SubscriptionInfo> sims = new ArrayList<>();
        for (String name : System.getProperty("start.sims", "").split(";")) {
            if (!name.trim().isEmpty()) {
                sims.add(SubscriptionInfoBuilder.newBuilder().setId(sims.size() + 1)
                        .setSimSlotIndex(sims.size()).setDisplayName(name.trim()).buildSubscriptionInfo());
            }
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        ActivityInfo info = found.get(0).activityInfo;
        launch(launcher.setComponent(new ComponentName(info.packageName, info.name)), null, null);
        settle();
        report("start");
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
                report(step.trim());
            }
        }
    }

    private void act(String step) {
        Activity activity = current();
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        switch (kv[0]) {
            case "click":
                find(activity, arg).performClick();
                break;
            case "tap":
                tap(dialog() != null ? dialog() : activity.getWindow().getDecorView(), arg, false);
                break;
            case "longtap":
                tap(dialog() != null ? dialog() : activity.getWindow().getDecorView(), arg, true);
                break;
            case "longclick":
                find(activity, arg).performLongClick();
                break;
            case "text":
                ((EditText) find(activity, arg.split("=", 2)[0])).setText(arg.split("=", 2)[1]);
                break;
            case "menu":
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id(arg)));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "sms": {
                String[] sms = arg.split("=", 2);
                Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
                deliver.putExtra("pdus", new Object[]{Pdu.deliver(sms[0], sms[1])});
                deliver.putExtra("format", "3gpp");
                deliver.setPackage(activity.getPackageName());
                activity.sendBroadcast(deliver);
                break;
            }
            case "notification":
                notification(arg);
                break;
            case "grant": {
                // As the phone's dialog when the user allows: grants what the activity asked for last.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                break;
            }
            case "radio":
                radio(arg.equals("OK") ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                break;
            case "answer":
                answer(arg.equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                break;
            case "wait":
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
    }

    /**
     * Starts the activity as the phone does: CLEAR_TASK finishes the activities under it, and only the first
     * activity of a task is its root (Robolectric tells each one it is).
     */
    private void launch(Intent intent, Activity caller, ShadowActivity.IntentForResult request)
            throws ClassNotFoundException {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> under : shown) {
                under.get().finish();
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent);
        shadowOf(started.get()).setIsTaskRoot(shown.isEmpty() || current().isFinishing());
        shown.add(started.setup());
        if (request != null && request.requestCode >= 0) {
            callers.put(started.get(), caller);
            requests.put(started.get(), request);
        }
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    private void deliverResult(Activity finished) {
        ShadowActivity.IntentForResult request = requests.remove(finished);
        if (request != null) {
            shadowOf(callers.remove(finished)).receiveResult(request.intent,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /**
     * Lets the background work finish and follows each activity and service the app starts, in the order it
     * starts them, and each activity that finishes, until nothing changes.
     */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 50; i++) {
            idle();
            runServices();
            // Robolectric hands out the latest start first.
            List<Intent> starts = new ArrayList<>();
            List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                starts.add(0, next);
                forResults.add(0, shadowOf(app).getNextStartedActivityForResult());
            }
            Activity caller = shown.isEmpty() ? null : current();
            for (int j = 0; j < starts.size(); j++) {
                Intent next = starts.get(j);
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    try {
                        launch(next, caller, forResults.get(j));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    System.out.println("[start] intent to the system: " + next + " " + next.getExtras());
                    if (forResults.get(j).requestCode >= 0) {
                        systemCaller = caller;
                        systemRequest = forResults.get(j);
                    }
                }
                i = 0;
            }
            for (int j = shown.size() - 1; j >= 0 && shown.size() > 1; j--) {
                if (shown.get(j).get().isFinishing()) {
                    deliverResult(shown.remove(j).get());
                    i = 0;
                }
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service the app starts until it stops itself (an IntentService's work runs on its own thread). */
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("[start] service intent to the system: " + intent);
                continue;
            }
            ServiceController<? extends Service> service;
            try {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            for (int i = 0; i < 250 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                idle();
            }
            if (shadowOf(service.get()).isStoppedBySelf()) {
                // As the host, removes the foreground notification of the stopped service (Robolectric does it
                // in Service.onDestroy, which IntentService.onDestroy does not call).
                if (shadowOf(service.get()).isLastForegroundNotificationAttached()) {
                    service.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
                }
                service.destroy();
            }
        }
    }

    /** Answers the last SMS sent (through the default SIM or a chosen one) with the radio's result code. */
    private static void radio(int resultCode) {
        List<SmsManager> managers = new ArrayList<>();
        managers.add(SmsManager.getDefault());
        for (SubscriptionInfo sim : RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)
                .getActiveSubscriptionInfoList()) {
            managers.add(SmsManager.getSmsManagerForSubscriptionId(sim.getSubscriptionId()));
        }
        for (SmsManager manager : managers) {
            ShadowSmsManager.TextSmsParams sent = shadowOf(manager).getLastSentTextMessageParams();
            if (sent != null) {
                shadowOf(manager).clearLastSentTextMessageParams();
                try {
                    sent.getSentIntent().send(RuntimeEnvironment.getApplication(), resultCode, null);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no SMS waits for the radio");
    }

    /**
     * Answers the last system screen the app opened for a result, as the phone does; its default SMS app dialog
     * first makes the app the default when the user accepts.
     */
    private void answer(int resultCode) {
        if (systemRequest == null) {
            throw new IllegalArgumentException("no system screen waits for an answer");
        }
        if (resultCode == Activity.RESULT_OK
                && Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(systemRequest.intent.getAction())) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(systemCaller.getPackageName());
        }
        shadowOf(systemCaller).receiveResult(systemRequest.intent, resultCode, null);
        systemRequest = null;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the content intent of the notification titled {@code title}, cancelling it if it cancels itself. */
    private static void notification(String title) {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(posted.getTag(), posted.getId());
                }
                try {
                    n.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + title);
    }

    private Activity current() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).get().isFinishing() || i == 0) {
                return shown.get(i).get();
            }
        }
        throw new IllegalStateException();
    }

    private void report(String step) throws Exception {
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("buildDir", "target"));
        File png = new File(dir, "start-" + (shot++) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        if (dialog() != null) {
            texts.append("\n[start] dialog:");
            collect(dialog(), texts);
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            texts.append("\n[start] notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)).trim().replace('\n', ' '));
        }
        System.out.println("[start] after '" + step + "': " + activity.getClass().getName()
                + (activity.isFinishing() ? " finished, the app has closed" : "") + " (" + png + ")\n[start] texts:" + texts
                + (ShadowToast.getTextOfLatestToast() != null ? "\n[start] toast: " + ShadowToast.getTextOfLatestToast() : ""));
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The window of the dialog shown on top of the activity shown, if any. */
    private View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog != null ? dialog.getContext() : null;
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner == current() && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Clicks (or long-presses) the clickable (long-clickable) view or list row around the first visible text (or its first line, or content description) equal to {@code text}. */
    private static void tap(View root, String text, boolean longPress) {
        View view = byText(root, text);
        while (view != null && !(longPress ? view.isLongClickable() : view.isClickable())) {
            if (!longPress && view.getParent() instanceof AdapterView) {
                // A row of a plain list: the list handles its click.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap with text " + text);
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    private static View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString().split("\n")[0])) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static View find(Activity activity, String name) {
        View view = activity.findViewById(id(name));
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + activity);
        }
        return view;
    }

}

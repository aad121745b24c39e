/*
 * Actions run either now or later through this class. startAction hands an action straight to the
 * background worker. The two schedule methods parcel the action, marshal it to bytes and put it in
 * a broadcast PendingIntent set on AlarmManager. When the alarm fires, PendingActionReceiver
 * rebuilds the action and calls start(), which loops back to startAction. Worker results are
 * posted to the main-thread handler, so the action's response and failure callbacks run on the UI
 * thread. A schedule is keyed only by its request code, so setting another alarm with the same
 * code replaces the earlier one.
 */
package com.brabetia.spamhound.datamodel.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.brabetia.spamhound.Factory;

/**
 * Runs actions through the background worker, schedules them with AlarmManager and delivers their
 * results back on the main thread.
 */
public class ActionServiceImpl implements ActionService {
    private static final String ACTION_PENDING = "com.brabetia.spamhound.action.PENDING_ACTION";
    // The action travels marshalled to bytes: the system reads alarm extras and cannot load the
    // app's Parcelable classes.
    private static final String EXTRA_ACTION_BYTES = "pending_action";

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void startAction(final Action action) {
        BackgroundWorker.queueBackgroundWork(action);
    }

    /**
     * @param requestCode identifies the schedule; a null action or
     *                    Long.MAX_VALUE as time cancels the schedule with this code
     * @param triggerTimeMillis wall clock time to run at
     */
    @Override
    public void scheduleAction(final Action action, final int requestCode,
            final long triggerTimeMillis) {
        final AlarmManager alarmManager = getAlarmManager();
        // Cancelling needs only the request code, because cancel() rebuilds a matching
        // PendingIntent without the action.
        if (action == null || triggerTimeMillis == Long.MAX_VALUE) {
            cancel(alarmManager, requestCode);
            return;
        }
        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when it is
        // due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis,
                makePendingIntent(action, requestCode));
    }

    /**
     * @param requestCode identifies the schedule; a null
     *                    action or Long.MAX_VALUE as delay cancels the schedule with this code
     */
    @Override
    public void scheduleRepeatingAction(final Action action, final int requestCode,
            final long initialDelay, final long repeatPeriod) {
        final AlarmManager alarmManager = getAlarmManager();
        if (action == null || initialDelay == Long.MAX_VALUE) {
            cancel(alarmManager, requestCode);
            return;
        }
        // ELAPSED_REALTIME_WAKEUP counts from boot, so the relative delay is added to the current
        // elapsed time. For example, a delay of 60000 fires one minute from now and then every
        // repeatPeriod.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + initialDelay, repeatPeriod,
                makePendingIntent(action, requestCode));
    }

    @Override
    public void handleResponseFromBackgroundWorker(final Action action, final Bundle response) {
        // Runs on the worker thread after executeAction returns; the post moves the callback to
        // the main thread.
        mMainHandler.post(() -> action.processBackgroundResponse(response));
    }

    @Override
    public void handleFailureFromBackgroundWorker(final Action action, final Exception e) {
        mMainHandler.post(() -> action.processBackgroundFailure(e));
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) Factory.get().getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
    }

    private static void cancel(final AlarmManager alarmManager, final int requestCode) {
        // FLAG_NO_CREATE returns null rather than creating a PendingIntent. PendingIntent matching
        // ignores extras, so this bare intent finds the one built with the marshalled action, as
        // long as the request code matches.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                Factory.get().getApplicationContext(), requestCode, makeIntent(),
                PendingIntent.FLAG_NO_CREATE | immutableFlag());
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well as the alarm means a later NO_CREATE lookup for
            // this code finds nothing.
            pendingIntent.cancel();
        }
    }

    private static PendingIntent makePendingIntent(final Action action, final int requestCode) {
        final Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the class name before the action's bundle, which
            // readParcelable in the receiver needs to pick the right CREATOR.
            parcel.writeParcelable(action, 0);
            final Intent intent = makeIntent().putExtra(EXTRA_ACTION_BYTES, parcel.marshall());
            return PendingIntent.getBroadcast(Factory.get().getApplicationContext(), requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        } finally {
            parcel.recycle();
        }
    }

    private static Intent makeIntent() {
        return new Intent(ACTION_PENDING)
                .setClass(Factory.get().getApplicationContext(), PendingActionReceiver.class);
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23; on older versions no flag is added.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Receives the alarms set by scheduleAction/scheduleRepeatingAction and starts their action.
     */
    public static class PendingActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final byte[] bytes = intent.getByteArrayExtra(EXTRA_ACTION_BYTES);
            // Broadcasts with another action string, or with no marshalled action, are ignored.
            if (!ACTION_PENDING.equals(intent.getAction()) || bytes == null) {
                return;
            }
            final Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // before reading.
                parcel.setDataPosition(0);
                final Action action = parcel.readParcelable(Action.class.getClassLoader());
                if (action != null) {
                    // start() queues the action on the background worker, so executeAction does
                    // not run on the receiver's thread.
                    action.start();
                }
            } finally {
                parcel.recycle();
            }
        }
    }
}

package com.brabetia.spamhound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabetia.spamhound.datamodel.action.Action;
import com.brabetia.spamhound.datamodel.action.ActionServiceImpl;
import com.brabetia.spamhound.datamodel.action.BackgroundWorkerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Records where it ran; throws when asked to, else answers with its parameter. */
    public static class ProbeAction extends Action {
        static final BlockingQueue<String> sExecutedValues = new LinkedBlockingQueue<>();
        Thread executeThread;
        Thread responseThread;
        Bundle response;
        Exception failure;
        final CountDownLatch executed = new CountDownLatch(1);

        ProbeAction(String value) {
            actionParameters.putString("value", value);
        }

        private ProbeAction(Parcel in) {
            super(in);
        }

        @Override
        protected Bundle executeAction() {
            executeThread = Thread.currentThread();
            String value = actionParameters.getString("value");
            sExecutedValues.add(value);
            executed.countDown();
            if ("fail".equals(value)) {
                throw new IllegalStateException(value);
            }
            Bundle result = new Bundle();
            result.putString("echo", value);
            return result;
        }

        @Override
        protected void processBackgroundResponse(Bundle response) {
            responseThread = Thread.currentThread();
            this.response = response;
        }

        @Override
        protected void processBackgroundFailure(Exception exception) {
            failure = exception;
        }

        public static final Parcelable.Creator<ProbeAction> CREATOR =
                new Parcelable.Creator<ProbeAction>() {
            @Override
            public ProbeAction createFromParcel(Parcel in) {
                return new ProbeAction(in);
            }

            @Override
            public ProbeAction[] newArray(int size) {
                return new ProbeAction[size];
            }
        };
    }

    private static void runUntil(ProbeAction action) throws InterruptedException {
        assertTrue(action.executed.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && action.response == null && action.failure == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void applicationStartsAndActionsRunInTheBackground() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MainApplication);
        assertNotNull(Factory.get());
        assertSame(application, Factory.get().getApplicationContext());
        assertNotNull(Factory.get().getFirebaseSyncManager());
        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel(
                BackgroundWorkerService.BACKGROUND_CHANNEL_ID));

        ProbeAction ok = new ProbeAction("hello");
        ok.start();
        runUntil(ok);
        assertNotSame(Looper.getMainLooper().getThread(), ok.executeThread);
        assertEquals("hello", ok.response.getString("echo"));
        assertSame(Looper.getMainLooper().getThread(), ok.responseThread);
        assertNull(ok.failure);

        ProbeAction failing = new ProbeAction("fail");
        failing.start();
        runUntil(failing);
        assertTrue(failing.failure instanceof IllegalStateException);
        assertNull(failing.response);
    }

    private static PendingIntent alarmFor(ShadowAlarmManager alarms, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void scheduledActionFiresThroughItsAlarmAndCancelsByRequestCode() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        Factory.get().getActionService().scheduleRepeatingAction(
                new ProbeAction("scheduled"), 901, 50, 30000);
        Factory.get().getActionService().scheduleRepeatingAction(
                new ProbeAction("other"), 902, 50, 30000);

        // The alarm delivers a copy of the action, which then runs on the background worker.
        Intent fired = shadowOf(alarmFor(alarms, 901)).getSavedIntent();
        new ActionServiceImpl.PendingActionReceiver().onReceive(application, fired);
        String executed;
        do {
            executed = ProbeAction.sExecutedValues.poll(10, TimeUnit.SECONDS);
        } while (executed != null && !executed.equals("scheduled"));
        assertEquals("scheduled", executed);

        // A null action cancels only the schedule with its request code.
        Factory.get().getActionService().scheduleRepeatingAction(null, 901, Long.MAX_VALUE, 0);
        assertNull(alarmFor(alarms, 901));
        assertNotNull(alarmFor(alarms, 902));
    }
}

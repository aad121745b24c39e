/*
 * queueBackgroundWork submits each action to a static single-thread executor, so work is queued
 * whether or not this Service is running. On that thread doBackgroundWork calls executeAction. It
 * hands either the returned Bundle or the thrown exception to the ActionService, which posts the
 * matching callback to the main thread. createBackgroundChannelIfNeeded is independent of the
 * queue and can be called at any time with any Context.
 */
package com.brabetia.spamhound.datamodel.action;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.util.LogUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued actions one after another on a background thread owned by this class and reports
 * each result or failure to the ActionService. Its notification channel also serves the
 * foreground notifications of the app's services.
 */
public class BackgroundWorkerService extends Service {
    private static final String TAG = BackgroundWorkerService.class.getSimpleName();

    public static final String BACKGROUND_CHANNEL_ID = "com.brabetia.spamhound.background_channel";

    /**
     * One thread means actions execute strictly in submission order and never two at once. Later
     * actions wait behind a slow one.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "BackgroundWorker"));

    public static void queueBackgroundWork(final Action action) {
        queueBackgroundWork(Collections.singletonList(action));
    }

    public static void queueBackgroundWork(final List<Action> actions) {
        // Each action is a separate task, so an exception in one does not prevent the later ones
        // from running.
        for (final Action action : actions) {
            sWorker.execute(() -> doBackgroundWork(action));
        }
    }

    private static void doBackgroundWork(final Action action) {
        final ActionService actionService = Factory.get().getActionService();
        final Bundle response;
        try {
            response = action.executeAction();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error in background worker for " + action.getClass().getSimpleName(), e);
            actionService.handleFailureFromBackgroundWorker(action, e);
            return;
        }
        // A null response is passed through unchanged; most actions here return null.
        actionService.handleResponseFromBackgroundWorker(action, response);
    }

    /**
     * Does nothing before Android O, or when the channel already exists.
     */
    public static void createBackgroundChannelIfNeeded(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Returning early when the channel already exists leaves any settings the user changed
            // on it untouched.
            if (notificationManager == null
                    || notificationManager.getNotificationChannel(BACKGROUND_CHANNEL_ID) != null) {
                return;
            }
            String description = context.getResources().getString(R.string.background_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel(BACKGROUND_CHANNEL_ID,
                    description, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; work arrives only through the static queue methods.
        return null;
    }
}

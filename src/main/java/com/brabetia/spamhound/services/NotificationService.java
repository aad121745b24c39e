/*
 * Shows and clears one new-message notification per conversation through an IntentService. The
 * static entry points put a MessageData or a conversation id into an intent tagged with a code,
 * then start this service, as a foreground service on Android O and later. onHandleIntent reads
 * that code and either posts or cancels a notification. The conversation id, parsed as an int,
 * serves as both the notification id and the PendingIntent request code, so each conversation
 * holds at most one notification. Notifications are posted on CHANNEL_ID, so on O and later
 * createChannelIfNeeded has to have created that channel first.
 */
package com.brabetia.spamhound.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.action.BackgroundWorkerService;
import com.brabetia.spamhound.datamodel.data.MessageData;
import com.brabetia.spamhound.datamodel.data.ParticipantData;
import com.brabetia.spamhound.datamodel.operations.ParticipantOperations;
import com.brabetia.spamhound.ui.activity.ConversationActivity;
import com.brabetia.spamhound.util.SharedPreferencesHelper;

/**
 * The NotificationService class used to show and cancel new message notifications
 */
public class NotificationService extends IntentService {

    /**
     * Int extra that picks the action in onHandleIntent; a missing extra reads as 0, which matches
     * neither case and is ignored.
     */
    public static final String NOTIFICATION_CODE = "notification_code";
    public static final int UPDATE_NOTIFICATIONS_CODE = 20;
    public static final int NEW_MESSAGE_CODE = 10;
    /**
     * Id passed to startForeground for the placeholder notification built in onCreate.
     */
    private static final int ID_NOTIFICATION = -1;

    public static String CHANNEL_ID = "notification_channel";

    private static String EXTRA_MESSAGE = "extra_message";
    private static String EXTRA_CONVERSATION_ID = "extra_conversation_id";

    public NotificationService() {
        super("Notification Service");
    }

    public static void fireNewMessageNotification(MessageData messageData){
        // A null message starts no service at all.
        if (messageData != null){
            startServiceWithMessage(messageData);
        }
    }

    public static void updateNotification(String conversationId){
        startServiceForNotificationUpdate(conversationId);
    }

    private static void startServiceWithMessage(MessageData messageData) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MESSAGE, messageData);
        startServiceWithIntent(NEW_MESSAGE_CODE, intent);
    }

    private static void startServiceForNotificationUpdate(String id){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONVERSATION_ID, id);
        startServiceWithIntent(UPDATE_NOTIFICATIONS_CODE, intent);
    }

    private static void startServiceWithIntent(int code, Intent intent) {
        final Context context = Factory.get().getApplicationContext();
        intent.setClass(context, NotificationService.class);
        intent.putExtra(NOTIFICATION_CODE, code);
        // After startForegroundService the service must call startForeground quickly, and onCreate
        // does that on the same API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An empty notification on the background worker's channel is only there to meet the
            // foreground requirement before any work runs.
            final Notification notification =
                    new NotificationCompat.Builder(this, BackgroundWorkerService.BACKGROUND_CHANNEL_ID)
                            .build();
            startForeground(ID_NOTIFICATION, notification);
        }
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents without extras are dropped before the switch.
        if(intent == null || intent.getExtras() == null) return;
        switch (intent.getIntExtra(NOTIFICATION_CODE, 0)) {
            case NEW_MESSAGE_CODE:
                MessageData messageData = intent.getExtras().getParcelable(EXTRA_MESSAGE);
                if (messageData != null ) {
                    showNotification(messageData);
                }
                break;
            case UPDATE_NOTIFICATIONS_CODE:
                String conversationId = intent.getExtras().getString(EXTRA_CONVERSATION_ID);
                if (conversationId != null){
                    cancel(conversationId);
                }
                break;
        }
    }

    private void cancel(String conversationId) {
        // The id must be a decimal int string; for example "42" cancels notification 42, while a
        // non-numeric id makes parseInt throw NumberFormatException.
        NotificationManagerCompat.from(getApplicationContext()).cancel(Integer.parseInt(conversationId));
    }

    private void showNotification(MessageData messageData) {

        // This check runs inside the service, so disabled notifications still start the service
        // but post nothing.
        if (!SharedPreferencesHelper.isNotificationEnabled()) return;

        final NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(getApplicationContext());
        // Clears the conversation's current notification first, so the new one replaces it and
        // alerts again rather than quietly updating.
        notificationManager.cancel(Integer.parseInt(messageData.getConversationId()));

        final ParticipantData participant =
                ParticipantOperations.getExistingParticipant(Factory.get().getDatabase(), messageData.getParticipantId());
        final ParticipantData self =
                ParticipantOperations.getExistingParticipant(Factory.get().getDatabase(), messageData.getSelfId());

        final String title = participant.getDisplayName(false);
        // A missing self participant drops the subscription line; with subscription "SIM 1" and
        // text "Hi", the body becomes "SIM 1\nHi".
        final String subTitle = self != null ? self.getSubscriptionName() + "\n" : "";
        final String text = subTitle + messageData.getMessageText();

        final Intent intent = new Intent(this, ConversationActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString("conversation_id", messageData.getConversationId());
        intent.putExtras(bundle);

        // The conversation id as request code keeps each conversation's PendingIntent separate.
        // Intent equality ignores extras, so with a shared request code and flags 0 every
        // notification would reuse the first PendingIntent and open the same conversation.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(this, Integer.parseInt(messageData.getConversationId()), intent, 0);

        // The channel is left null here and set later through setChannelId.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,null);

        // Uses a vector icon from Lollipop on and the launcher mipmap on older versions.
        int smallIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher
                        : R.drawable.ic_notification_vector;
        notificationBuilder.setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(ContextCompat.getColor(this, android.R.color.transparent))
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setLights(Color.RED, 500, 3000)
                .setAutoCancel(true)
                .setSound(SharedPreferencesHelper.getRingtone())
                .setChannelId(CHANNEL_ID);
        // On O and later the channel's own settings control vibration, sound and lights; these
        // builder settings only take effect on older versions.
        if (SharedPreferencesHelper.isVibrationEnabled()){
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        notificationManager.notify(Integer.parseInt(messageData.getConversationId()), notificationBuilder.build());
    }

    public static void createChannelIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns early once the channel exists, so repeated calls do nothing and the channel
            // created first keeps its settings.
            if (notificationManager == null || notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
                return;
            }
            String description = context.getResources().getString(R.string.default_channel_name);
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, description, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}

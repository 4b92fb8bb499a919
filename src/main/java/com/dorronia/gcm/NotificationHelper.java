package com.dorronia.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;
import com.dorronia.startup.SplashActivity;
import com.dorronia.support.Vibrations;

/**
 * Posts the app's notifications under the tag "notificationTag". Taps open TabsActivity with
 * "notif_type" and the message's extras; actions and dismissals go to
 * NotificationCancelClickReceiver with "notif_type", "notif_cancel_method" (1000 cancel or reject,
 * 1001 swiped away, 1002 accept, 1003 stop the broadcast) and "notification_id".
 */
public class NotificationHelper {

    private static final String TAG = "notificationTag";
    private static final String CHANNEL_ID = "wus_notifications";

    /** Id of requests and offers; each incoming push message clears it first. */
    private static final int REQUEST_ID = 1;
    /** Id of the notification shown while a broadcast runs in the background. */
    private static final int BROADCAST_ID = 101;

    private Context context;

    public NotificationHelper() {
    }

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * When "ctrl_msg" is present, returns it and vibrates. Otherwise returns the
     * STARTING_BROADCAST text without vibrating.
     */
    public String getControlMessage(Activity activity, Intent intent) {
        String alertMessage;
        if (intent.hasExtra("ctrl_msg")) {
            alertMessage = intent.getStringExtra("ctrl_msg");
            vibrate(activity, Vibrations.Patterns.mediumPattern);
        } else {
            alertMessage = activity.getResources().getString(R.string.STARTING_BROADCAST);
        }

        return alertMessage;
    }

    public void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and later take a VibrationEffect; older versions use the raw-pattern overload. A
        // repeat index of -1 plays the pattern once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    private NotificationManager getManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a notification with the app name as title. alertType 1 plays the default sound and
     * vibration, 2 only vibrates, any other value is silent.
     */
    private NotificationCompat.Builder createBuilder(String message, int alertType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.as_instant_cast_ic_round)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);

        if (alertType == 1) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else if (alertType == 2) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        return builder;
    }

    /**
     * Intent opening TabsActivity, reusing the instance on top, with the given notif_type.
     */
    private Intent createTabsIntent(int notifType) {
        Intent intent = new Intent(context, TabsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notif_type", notifType);
        return intent;
    }

    private PendingIntent activityIntent(Intent intent, int requestCode) {
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcast to NotificationCancelClickReceiver; the request code is made of the type and the
     * cancel method so each action keeps its own extras.
     */
    private PendingIntent receiverIntent(int notifType, int cancelMethod, int notificationId, String pairingString) {
        Intent intent = new Intent(context, NotificationCancelClickReceiver.class);
        intent.putExtra("notif_type", notifType);
        intent.putExtra("notif_cancel_method", cancelMethod);
        intent.putExtra("notification_id", notificationId);
        if (pairingString != null) {
            intent.putExtra("pairing_string", pairingString);
        }
        return PendingIntent.getBroadcast(context, notifType * 10000 + cancelMethod, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts a request under REQUEST_ID: a tap opens the given intent, the action cancels.
     */
    private void showRequest(Intent intent, int notifType, String message, int alertType) {
        NotificationCompat.Builder builder = createBuilder(message, alertType)
                .setContentIntent(activityIntent(intent, REQUEST_ID))
                .addAction(0, context.getString(R.string.dismiss_button_text),
                        receiverIntent(notifType, 1000, REQUEST_ID, null));
        getManager().notify(TAG, REQUEST_ID, builder.build());
    }

    public void cancelNotification(String tag, int id) {
        getManager().cancel(tag, id);
    }

    /**
     * Shows the ongoing notification of a broadcast running in the background. A tap returns to the
     * app's task; its action stops the broadcast.
     */
    public void showNotification(String message) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        NotificationCompat.Builder builder = createBuilder(message, 0)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(activityIntent(intent, BROADCAST_ID))
                .addAction(0, context.getString(R.string.disconnect_button_text),
                        receiverIntent(99, 1003, BROADCAST_ID, null));
        getManager().notify(TAG, BROADCAST_ID, builder.build());
    }

    /**
     * Shows a request to broadcast from a subscribed location (push type 1). A tap starts the
     * broadcast like a broadcast request.
     */
    public void showLocationNotification(String message, int alertType, double lat, double lng, double rad,
                                         float zoom, int serverDid) {
        Intent intent = createTabsIntent(0);
        intent.putExtra("message", message);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("rad", rad);
        intent.putExtra("zoom", zoom);
        intent.putExtra("server_did", serverDid);
        showRequest(intent, 0, message, alertType);
    }

    /**
     * Shows an offer (push type 3); a tap hands its URL and staging id to TabsActivity.
     */
    public void showOfferNotification(String url, int stagingId, String message, int alertType) {
        Intent intent = createTabsIntent(3);
        intent.putExtra("url", url);
        intent.putExtra("offer_staging_id", stagingId);
        intent.putExtra("is_background", true);

        NotificationCompat.Builder builder = createBuilder(message, alertType)
                .setContentIntent(activityIntent(intent, REQUEST_ID));
        getManager().notify(TAG, REQUEST_ID, builder.build());
    }

    /**
     * Shows a request to broadcast (push type 0). A tap starts the broadcast; the action cancels.
     */
    public void showBroadcastNotification(String message, int alertType) {
        Intent intent = createTabsIntent(0);
        intent.putExtra("message", message);
        showRequest(intent, 0, message, alertType);
    }

    /**
     * Shows a pairing request (push type 9) with accept and reject actions; swiping it away rejects
     * it too.
     */
    public void showAcceptRejectNotification(int id, String message, int alertType, String pairingString) {
        NotificationCompat.Builder builder = createBuilder(message, alertType)
                .setAutoCancel(false)
                .setDeleteIntent(receiverIntent(9, 1001, id, pairingString))
                .addAction(0, context.getString(R.string.accept_button_text),
                        receiverIntent(9, 1002, id, pairingString))
                .addAction(0, context.getString(R.string.reject_button_text),
                        receiverIntent(9, 1000, id, pairingString));
        getManager().notify(TAG, id, builder.build());
    }

    /**
     * Shows an invitation to watch a live broadcast (push type 10). A tap joins it; the action
     * cancels.
     */
    public void showJoinNotification(String callerName, String sessionId, int serverDid, int alertType) {
        Intent intent = createTabsIntent(10);
        intent.putExtra("message", callerName);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("server_did", serverDid);
        showRequest(intent, 10, callerName, alertType);
    }

    /**
     * Shows a text message (push types 2, 5 and 100) under its type as id; a tap opens TabsActivity
     * with the type as notif_type and the message.
     */
    public void showMessageNotification(int type, String message, int alertType) {
        Intent intent = createTabsIntent(type);
        intent.putExtra("message", message);

        NotificationCompat.Builder builder = createBuilder(message, alertType)
                .setContentIntent(activityIntent(intent, type));
        getManager().notify(TAG, type, builder.build());
    }
}

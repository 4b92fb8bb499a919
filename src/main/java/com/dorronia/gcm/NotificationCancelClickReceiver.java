/*
 * Handles the broadcasts that NotificationHelper attaches to notification actions and dismissals:
 * onReceive picks a handler by "notif_type", and each handler acts on "notif_cancel_method". Type
 * 9 sends the answer to a pairing request to the server. Type 99 stops a running broadcast by
 * replaying command 805 through CommandProcessor, and types 0 and 10 just remove the notification.
 * Unknown types or methods are ignored.
 */
package com.dorronia.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationCancelClickReceiver extends BroadcastReceiver {


    /**
     * Removes the notification under the same tag NotificationHelper posts with, then asks the
     * system to close open system dialogs such as the notification shade.
     */
    private void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("notificationTag", notificationId);
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void handleCancelMethod(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        int cancelMethod = intent.getIntExtra("notif_cancel_method", -1);
        switch (cancelMethod) {
            case 1000:
                cancelNotification(context, notificationId);
                break;
        }
    }

    private void handlePairingCancel(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        int cancelMethod = intent.getIntExtra("notif_cancel_method", -1);
        String pairingString = intent.getStringExtra("pairing_string");
        // The pairing string must be set before the accept or reject call, which reads it and then
        // clears it.
        PairingHelper.setPairingString(pairingString);

        switch (cancelMethod) {
            case 1000:
                PairingHelper.rejectPairRequest(context, "REJECT");
                cancelNotification(context, notificationId);
                break;
            case 1001:
                // On a swipe the notification is already gone, so the rejection is sent without a
                // cancel.
                PairingHelper.rejectPairRequest(context, "SWIPE_DISMISS");
                break;
            case 1002:
                PairingHelper.acceptPairRequest(context);
                cancelNotification(context, notificationId);
                break;
        }
    }

    private void handleBroadcastStop(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", -1);
        int cancelMethod = intent.getIntExtra("notif_cancel_method", -1);

        switch (cancelMethod) {
            case 1003:
                // A bundle with only COM_TYPE sends CommandProcessor down its type 805 path, which
                // needs no body.
                Bundle command = new Bundle();
                command.putString("COM_TYPE", String.valueOf(805));
                new CommandProcessor().handleCommand(context, command);
                cancelNotification(context, notificationId);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationType = intent.getIntExtra("notif_type", -1);
        switch (notificationType) {
            case 99:
                handleBroadcastStop(context, intent);
                break;
            case 0:
            case 10:
                handleCancelMethod(context, intent);
                break;
            case 9:
                handlePairingCancel(context, intent);
                break;
        }
    }
}

package com.dorronia.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.dorronia.pro.R;
import com.dorronia.support.Vibrations;

public class NotificationHelper {

    /**
     * When "ctrl_msg" is present, returns it and vibrates. Otherwise returns the
     * STARTING_BROADCAST text without vibrating. userText and senderID are read but not used.
     */
    public String getControlMessage(Activity activity, Intent intent) {
        String alertMessage;
        if (intent.hasExtra("ctrl_msg")) {
            String userText = activity.getResources().getString(R.string.user_text);
            int senderID = intent.getIntExtra("sender_id", -1);
            alertMessage = intent.getStringExtra("ctrl_msg");
            Context context = activity;
            vibrate(context, Vibrations.Patterns.mediumPattern);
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
}

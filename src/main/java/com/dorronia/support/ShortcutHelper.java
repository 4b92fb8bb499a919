/*
 * Publishes or clears the app's single dynamic launcher shortcut, which starts a broadcast. It
 * works only on Android 7.1 (API 25) and later, where ShortcutManager exists; on older versions
 * both methods do nothing. addShortcut picks the shortcut's target activity from the app's
 * tracking state. Both methods first clear every dynamic shortcut, so the app ends up with at most
 * the one shortcut "id1".
 */
package com.dorronia.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;
import com.dorronia.startup.SplashActivity;

import java.util.Arrays;

public class ShortcutHelper {
    public static void addShortcut(Context context) {
        if ("pro".contains("pro")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                int trackingState;
                // The context must be a DorroNiaApp or have one as its application context;
                // otherwise the cast throws ClassCastException.
                if (context instanceof DorroNiaApp) {
                    trackingState = ((DorroNiaApp) context).getTrackingState();
                } else {
                    trackingState = ((DorroNiaApp) context.getApplicationContext()).getTrackingState();
                }

                // ShortcutInfo needs an intent with an action, which the constructor supplies. The
                // target activity receives the notif_type extra with value 0, and the class set
                // below makes the intent explicit.
                Intent startBroadcastIntent = new Intent("com.dorronia.pro.AS_CAST_ACTION");
                startBroadcastIntent.putExtra("notif_type", 0);

                // A tracking state of 1002 opens SplashActivity in a new task. Any other state
                // opens TabsActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is
                // brought forward and receives the intent instead of a new copy being stacked.
                if (trackingState == 1002) {
                    startBroadcastIntent.setClass(context, SplashActivity.class);
                    startBroadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else {
                    startBroadcastIntent.setClass(context, TabsActivity.class);
                    startBroadcastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // Clearing before setDynamicShortcuts leaves exactly one dynamic shortcut, "id1",
                // whose intent reflects the tracking state at the time of this call.
                shortcutManager.removeAllDynamicShortcuts();
                shortcutManager.setDynamicShortcuts(Arrays.asList(
                        new ShortcutInfo.Builder(context, "id1")
                                .setShortLabel("Braodcast")
                                .setLongLabel("Braodcast")
                                .setIcon(Icon.createWithResource(context, R.drawable.as_instant_cast_ic_round))
                                .setIntent(startBroadcastIntent)
                                .build()
                ));
            }
        }
    }

    public static void removeShortcut(Context context) {
        if ("pro".contains("pro")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeAllDynamicShortcuts();
            }
        }
    }
}

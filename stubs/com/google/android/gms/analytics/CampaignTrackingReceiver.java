// Stand-in for Google Play services' com.google.android.gms.analytics.CampaignTrackingReceiver: receives
// the install referrer broadcast and keeps the campaign referrer in the "google_analytics"
// SharedPreferences (key "referrer").
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("google_analytics", Context.MODE_PRIVATE).edit()
                    .putString("referrer", referrer)
                    .apply();
        }
    }
}

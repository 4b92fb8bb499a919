package com.dorronia.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.dorronia.startup.SplashActivity;

import java.util.ArrayList;

/**
 * Opens the splash screen with the referrer's query parameters when the install
 * referrer is a deep link.
 */
public class WUSCampaignTrackingReceiver extends CampaignTrackingReceiver {

    private ArrayList<String> parseReferrerParams(String referrer) {
        int index = referrer.indexOf("?") + 1;
        // Without a query string there are no parameters.
        if (index == 0) {
            return new ArrayList<>();
        }
        String paramString = referrer.substring(index);
        String[] pairs = paramString.split("&");
        ArrayList<String> paramList = new ArrayList<>(pairs.length * 2);
        String[] splitPair;
        int keyIndex = 0;
        for (int i = 0; i < pairs.length; i++) {
            splitPair = pairs[i].split("=");
            paramList.add(keyIndex, splitPair[0]);
            // A parameter without '=' or with an empty value gets an empty value.
            paramList.add(keyIndex + 1, splitPair.length > 1 ? splitPair[1] : "");
            keyIndex += 2;
        }

        return paramList;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still records the campaign, whether or not the referrer
        // is a deep link.
        super.onReceive(context, intent);
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null && referrer.startsWith("https://app.example/wus")) {
            Intent intentSplash = new Intent(context, SplashActivity.class);
            intentSplash.putExtra("is_deep_link", true);
            ArrayList<String> params = parseReferrerParams(referrer);
            intentSplash.putStringArrayListExtra("deep_link_params", params);
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK drops
            // any existing task, so the splash screen starts fresh.
            intentSplash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentSplash);
        }
    }
}

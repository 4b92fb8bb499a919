// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics: one instance
// per process that makes Trackers (which record their hits locally).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's XML configuration; the stand-in tracker needs none of it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: keeps the screen name
// set and records every hit sent, with the tracker's screen name, in a list instead of uploading it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        sentHits.add(sent);
    }

    /** The hits sent so far, oldest first (screen name under "&cd", hit type under "&t"). */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}

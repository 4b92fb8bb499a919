/*
 * Builds a sendCoordinates URL carrying the device id, passes it to putLocation, then fetches the
 * reply as JSON; when its EMERGENCY field is "1" it also calls fetchPreferences. sendCoordinates
 * runs this on the caller's thread and sendCoordinatesInBackground on a new thread. JSON and
 * null-pointer errors are logged, not thrown.
 */
package com.dorronia.support;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CoordinatesSender {

    private Context context;
    private int deviceId;

    public CoordinatesSender(Context context, int deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }
    private void sendCoordinatesAndHandleEmergency() {
        try {
            ApiClient api = new ApiClient(this.context, false);
            String url =
                    api.buildUrl("sendCoordinates",
                            "DID", String.valueOf(this.deviceId));
            api.putLocation(url);
            JSONObject result = api.fetchJson(url);
            String emergency = result.getString("EMERGENCY");
            if ("1".equals(emergency)) {
                api.fetchPreferences();
            }
        } catch (JSONException e) {
            LogUtils.logException(e);
        } catch (NullPointerException e) {
            LogUtils.logException(e);
        }
    }

    public void sendCoordinatesInBackground() {
        new Thread(new Runnable() {
            public void run() {
                sendCoordinatesAndHandleEmergency();
            }
        }).start();
    }

    public void sendCoordinates() {
        sendCoordinatesAndHandleEmergency();
    }

}

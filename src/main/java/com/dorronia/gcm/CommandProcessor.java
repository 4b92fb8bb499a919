/*
 * Executes remote commands carried by push data messages: handleCommand parses the optional JSON
 * in "COM_BODY", reads the numeric "COM_TYPE" and dispatches to one private handler per type. Most
 * handlers act only while SessionStore reports a busy session. They forward the command as an
 * "EntCastEvents" local broadcast with "loc_msg" set to the type, followed by a short vibration.
 * Type 801 instead launches an activity, and only when no session is busy. Type 802 stores a
 * preference and broadcasts "LocationUpdateEvents" whatever the session state. A JSON or number
 * parsing failure ends the command, so nothing is broadcast for a malformed message.
 */
package com.dorronia.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dorronia.support.SessionStore;
import com.dorronia.support.Vibrations;
import com.dorronia.support.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandProcessor implements WUSGcmListenerService.CommandHandler {

    /**
     * Returns null for any context that is not a Service, because AppStateHelper reads the
     * tracking state from the Service's application.
     */
    private Intent createLaunchIntent(Context context) {
        Intent intent = null;
        if (context instanceof Service) {
            intent = new AppStateHelper().createLaunchIntent((Service) context);
        }
        return intent;
    }

    /**
     * Yields null when "COM_BODY" is absent or null, which is why every handler checks body before
     * use; malformed JSON throws JSONException up to handleCommand.
     */
    private JSONObject parseBody(Bundle data) throws JSONException {
        JSONObject body = null;
        if (data.containsKey("COM_BODY")) {
            String bodyString = data.getString("COM_BODY");
            if (bodyString != null) {
                body = new JSONObject(bodyString);
            }
        }
        return body;
    }

    /**
     * Needs no body; when no session is busy it does nothing at all.
     */
    private void notifyCastEvent(Context context, int msgType) {
        if (isCastActive()) {
            Intent intent = new Intent("EntCastEvents");
            intent.putExtra("loc_msg", msgType);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            new NotificationHelper().vibrate(context, Vibrations.Patterns.shortPattern);
        }
    }

    /**
     * Runs only when no session is busy. Without a body or "sender_id" the activity still starts,
     * with sender_id -1 and an empty ctrl_msg; "ctrl_msg" is read only when "sender_id" is
     * present.
     */
    private void launchWithControlMessage(Context context, JSONObject body) throws JSONException {
        if (!isCastActive()) {
            int senderId = -1;
            String message = "";
            if (body != null && body.has("sender_id")) {
                senderId = body.getInt("sender_id");
                if (body.has("ctrl_msg")) {
                    message = body.getString("ctrl_msg");
                }
            }

            Intent launchIntent = createLaunchIntent(context);
            // NEW_TASK is required because the context is a Service rather than an Activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses the same notif_type that NotificationHelper puts on taps of a broadcast
            // request.
            launchIntent.putExtra("notif_type", 0);
            launchIntent.putExtra("sender_id", senderId);
            launchIntent.putExtra("ctrl_msg", message);
            context.startActivity(launchIntent);
        }
    }

    /**
     * "sender_id" arrives as a JSON string parsed with Integer.valueOf: a missing key throws
     * JSONException and a non-numeric one NumberFormatException, both caught in handleCommand, so
     * no broadcast is sent.
     */
    private void broadcastCameraPosition(Context context, JSONObject body, int msgType)
            throws JSONException, NumberFormatException {
        if (body != null && body.has("CAM_POS") && isCastActive()) {
            String newCamPositionKey = body.getString("CAM_POS");
            int senderId = Integer.valueOf(body.getString("sender_id"));
            Intent intent = new Intent("EntCastEvents");
            intent.putExtra("loc_msg", msgType);
            intent.putExtra("cam_pos", newCamPositionKey);
            intent.putExtra("sender_id", senderId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            new NotificationHelper().vibrate(context, Vibrations.Patterns.shortPattern);
        }
    }

    private boolean isCastActive() {
        return SessionStore.getInstance().isBusy;
    }

    private int getAppState(Context context) {
        int appState = 1002;
        if (context instanceof Service) {
            appState = new AppStateHelper().getAppState((Service) context);
        }
        return appState;
    }

    private void broadcastMuteState(Context context, JSONObject body, int msgType)
            throws JSONException, NumberFormatException {
        if (body != null && body.has("IS_MUTE") && isCastActive()) {
            // Only the exact string "1" means muted; any other value, including "true", gives
            // false.
            boolean isMute = body.getString("IS_MUTE").equals("1");
            int senderId = Integer.valueOf(body.getString("sender_id"));
            Intent intent = new Intent("EntCastEvents");
            intent.putExtra("loc_msg", msgType);
            intent.putExtra("is_mute", isMute);
            intent.putExtra("sender_id", senderId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            new NotificationHelper().vibrate(context, Vibrations.Patterns.shortPattern);
        }
    }

    private void broadcastSenderEvent(Context context, JSONObject body, int msgType)
            throws JSONException, NumberFormatException {
        if (body != null && isCastActive()) {
            int senderId = Integer.valueOf(body.getString("sender_id"));
            Intent intent = new Intent("EntCastEvents");
            intent.putExtra("loc_msg", msgType);
            intent.putExtra("sender_id", senderId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            new NotificationHelper().vibrate(context, Vibrations.Patterns.shortPattern);
        }
    }

    private void broadcastAppPosition(Context context, JSONObject body, int msgType)
            throws JSONException, NumberFormatException {
        // Read before the checks so the sender's position can be compared with this app's own
        // state; outside a Service it stays 1002, which no known position equals.
        int appState = getAppState(context);
        if (body != null && body.has("APP_POS") && isCastActive()) {
            String rawAppPosition = body.getString("APP_POS");
            int senderId = Integer.valueOf(body.getString("sender_id"));
            int appPosition;
            // Example: "background" maps to 1001; if this app's state is 1000 the event is
            // broadcast, but if it is also 1001 nothing is sent. Any other string maps to 1002 and
            // is dropped.
            if (rawAppPosition.equals("background")) {
                appPosition = 1001;
            } else if (rawAppPosition.equals("foreground")) {
                appPosition = 1000;
            } else {
                appPosition = 1002;
            }

            // Only report a known position that differs from this app's own state
            if (appPosition != 1002 && appPosition != appState) {
                Intent intent = new Intent("EntCastEvents");
                intent.putExtra("loc_msg", msgType);
                intent.putExtra("app_pos", rawAppPosition);
                intent.putExtra("sender_id", senderId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                new NotificationHelper().vibrate(context, Vibrations.Patterns.shortPattern);
            }
        }
    }

    /**
     * Runs without a busy session. Only "1" sets true, and commit writes the preference
     * synchronously before the broadcast, so a listener reading it sees the new value.
     */
    private void updateConnectionLocation(Context context, JSONObject body, int msgType) throws JSONException {
        if (body != null && body.has("IS_CON_LOC")) {
            boolean isConLoc = false;
            if (body.getString("IS_CON_LOC").equals("1")) {
                isConLoc = true;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("is_con_loc", isConLoc).commit();

            Intent intent = new Intent("LocationUpdateEvents");
            intent.putExtra("loc_msg", msgType);
            intent.putExtra("is_con_loc", isConLoc);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void handleCommand(Context context, Bundle data) {
        try {
            JSONObject body = parseBody(data);
            // A missing COM_TYPE defaults to "0", which matches no case and has no effect; a
            // non-numeric one throws NumberFormatException.
            int msgType = Integer.valueOf(data.getString("COM_TYPE", "0"));
            switch (msgType) {
                case 803:
                    broadcastCameraPosition(context, body, msgType);
                    break;
                case 801:
                    launchWithControlMessage(context, body);
                    break;
                case 805:
                    notifyCastEvent(context, msgType);
                    break;
                case 806:
                    broadcastSenderEvent(context, body, msgType);
                    break;
                case 804:
                    broadcastMuteState(context, body , msgType);
                    break;
                case 811:
                    broadcastAppPosition(context, body, msgType);
                    break;
                case 802:
                    updateConnectionLocation(context, body, msgType);
                    break;
            }

        } catch (NumberFormatException e) {
            // Parse failures are only logged; the command is dropped.
            LogUtils.logException(e);
        } catch (JSONException e) {
            LogUtils.logException(e);
        }
    }
}

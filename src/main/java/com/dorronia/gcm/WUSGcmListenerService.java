/*
 * Receives push messages and routes each by its numeric "TYPE". Requests of types 0, 1, 3 and 10
 * are taken only when SessionStore is not busy, and type 4 instead checks isAvailable. In app
 * state 1000 these go straight to the UI as a "CallInitiationEvents" local broadcast and mark the
 * session busy; otherwise NotificationHelper posts a notification, except that type 4 is dropped.
 * Types 9 and 5 follow the same foreground-or-notification split without marking the session busy.
 * Types 2 and 100 always notify, type 6 is forwarded only to a busy session, and types 7 and 8
 * pass the whole bundle to command processors. A NumberFormatException anywhere drops the message.
 */
package com.dorronia.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.dorronia.support.LogUtils;
import com.dorronia.support.SessionStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WUSGcmListenerService extends GcmListenerService {
    /**
     * Created lazily on the first message and reused for later ones.
     */
    private NotificationHelper notificationHelper;

    /**
     * Appends "key=value&" for each listed key with values from paramObj, then DID and a TOKEN
     * key. Example: names a and obj_value with values 1 and 7 and device id 42 give a query of
     * a=1&obj_value=7&DID=42&TOKEN=. A null names array, as from an empty object, skips the loop.
     */
    private String buildRequestUrl(JSONArray acceptableKeys, JSONObject paramObj) throws JSONException {
        StringBuilder urlBuilder = new StringBuilder()
                .append("https://app.example/wuc_ws/public_pn.php/")
                .append("wuc")
                .append("?")
        ;

        if (acceptableKeys != null) {
            for (int i = 0; i < acceptableKeys.length(); i++) {
                String key = acceptableKeys.getString(i);
                urlBuilder.append(key)
                        .append("=")
                        .append(paramObj.getString(key))
                        .append("&")
                ;
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is sent when no device id has been stored.
        int deviceId = preferences.getInt("ng_device_id", -1);
        urlBuilder
                .append("DID=")
                .append(String.valueOf(deviceId))
                .append("&")
        .append("TOKEN=")
        ;


        return urlBuilder.toString();
    }

    // 1000 means the app is in the foreground
    private int getAppState() {
        return new AppStateHelper().getAppState(this);
    }

    /**
     * Called when message is received.
     *
     * @param from String containing the message FROM.
     * @param data Bundle containing message data as key/value pairs. For Set of keys
     * use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            // A missing or non-numeric TYPE throws NumberFormatException and drops the message.
            int notificationType = Integer.parseInt(data.getString("TYPE"));
            if (notificationHelper == null) {
                notificationHelper = new NotificationHelper(this);
            }
            // Every message clears the request notification under id 1 first, including types that
            // post nothing.
            notificationHelper.cancelNotification("notificationTag", 1);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored as a string; a non-numeric value drops every message through the same catch.
            int notificationAlertType = Integer.parseInt(preferences.getString("notif_alert_type", "1"));
            switch (notificationType) {
                //Normal notifications
                case 1:
                    boolean isSubscriberLocNotif = preferences.getBoolean("is_sub_notif", true);
                    // Skipped while a session is busy or when subscription notifications are
                    // switched off.
                    if (isSubscriberLocNotif && !SessionStore.getInstance().isBusy) {
                        String subscriptionName = data.getString("MESSAGE");
                        // A malformed or missing LAT, LNG, RAD, ZOOM or SERVER_DID aborts the whole
                        // message through the NumberFormatException catch.
                        double lat = Double.parseDouble(data.getString("LAT", ""));
                        double lng = Double.parseDouble(data.getString("LNG", ""));
                        double rad = Double.parseDouble(data.getString("RAD", ""));
                        float zoom = Float.parseFloat(data.getString("ZOOM", ""));
                        int serverDid = Integer.parseInt(data.getString("SERVER_DID"));
                        // The session id is stored even when the request ends up as a
                        // notification.
                        SessionStore sessionStore = SessionStore.getInstance();
                        sessionStore.sessionId = data.getString("SESSION_ID");
                        int appState = getAppState();
                        // In the foreground the session is claimed at once and the UI handles the
                        // request; in any other state the notification leaves isBusy unchanged
                        // until the user acts.
                        if (appState == 1000) {
                            sessionStore.isBusy = true;
                            Intent msgIntent = new Intent("CallInitiationEvents");
                            msgIntent.putExtra("loc_msg", notificationType);
                            msgIntent.putExtra("location", subscriptionName);
                            msgIntent.putExtra("lat", lat);
                            msgIntent.putExtra("lng", lng);
                            msgIntent.putExtra("rad", rad);
                            msgIntent.putExtra("zoom", zoom);
                            msgIntent.putExtra("server_did", serverDid);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
                        } else {
                            notificationHelper.showLocationNotification(subscriptionName, notificationAlertType, lat, lng,
                                    rad, zoom, serverDid);
                        }
                    }
                    break;



                case 3 :
                    if (preferences.getBoolean("is_offer_notif", true)) {
                        boolean shouldTrack = !SessionStore.getInstance().isBusy;
                        if (shouldTrack) {
                            String message = data.getString("MESSAGE");
                            String url = null;
                            int staging_id = 0;
                            // On a missing or bad RTC_ID the error is logged and the offer is dropped.
                            try {
                                JSONObject params = new JSONObject(data.getString("RTC_ID", ""));
                                url = buildRequestUrl(params.names(), params);
                                staging_id = params.getInt("obj_value");
                            } catch (JSONException e) {
                                LogUtils.logException(e);
                                break;
                            }
                            int appState = getAppState();
                            if (appState == 1000) {
                                SessionStore.getInstance().isBusy = true;
                                Intent broadIntent = new Intent("CallInitiationEvents");
                                broadIntent.putExtra("loc_msg", notificationType);
                                broadIntent.putExtra("url", url);
                                broadIntent.putExtra("offer_staging_id", staging_id);
                                // is_background is false on this path and true on the notification
                                // tap path.
                                broadIntent.putExtra("is_background", false);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(broadIntent);
                            } else {
                                notificationHelper.showOfferNotification(url, staging_id, message,
                                        notificationAlertType);
                            }
                        }
                    }
                    break;

                case 7:
                    new DataMessageProcessor().handleCommand(this, data);
                    break;

                case 8:
                    // Remote commands run only after "is_commandable" is enabled; it defaults to
                    // off.
                    if (preferences.getBoolean("is_commandable", false)) {
                        CommandHandler commandHandler = new CommandProcessor();
                        commandHandler.handleCommand(this, data);
                    }
                    break;

                case 0:
                    boolean isLBRNotif = preferences.getBoolean("is_lbr_notif", true);
                    boolean shouldTrack = !SessionStore.getInstance().isBusy;
                    if (isLBRNotif && shouldTrack) {
                        String message = data.getString("MESSAGE");
                        int appState = getAppState();
                        if (appState == 1000) {
                            SessionStore.getInstance().isBusy = true;
                            Intent msgIntent = new Intent("CallInitiationEvents");
                            msgIntent.putExtra("loc_msg", notificationType);
                            msgIntent.putExtra("location", message);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
                        } else {
                            notificationHelper.showBroadcastNotification(message, notificationAlertType);
                        }
                    }
                    break;
                case 9:
                        String casterMessage = data.getString("MESSAGE");
                        String serverPairingString = data.getString("PAIR_STRING");
                        // appState is declared in this case and reused by later cases, which
                        // assign it rather than declare it.
                        int appState = getAppState();
                        if (appState == 1000) {
                            Intent intent;
                            // Pairing requests arrive even during a busy session, on the session's
                            // event channel, and never set isBusy.
                            if (SessionStore.getInstance().isBusy) {
                                intent = new Intent("EntCastEvents");
                            } else {
                                intent = new Intent("CallInitiationEvents");
                            }
                            intent.putExtra("loc_msg", notificationType);
                            intent.putExtra("message", casterMessage);
                            intent.putExtra("pairing_string", serverPairingString);
                            // Here notif_cancel_method carries the message type 9, not a cancel
                            // method.
                            intent.putExtra("notif_cancel_method", notificationType);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        } else {
                            // Posted under id 1, the same id the next push message clears.
                            notificationHelper.showAcceptRejectNotification(1, casterMessage,
                                    notificationAlertType, serverPairingString);
                        }
                    break;
                case 10:
                    if (!SessionStore.getInstance().isBusy) {
                        String callerName = data.getString("MESSAGE");
                        String sessionID = data.getString("SESSION_ID");
                        SessionStore.getInstance().sessionId = sessionID;
                        // A missing or bad SERVER_DID throws after the session id has already been
                        // stored.
                        int serverDid = Integer.parseInt(data.getString("SERVER_DID"));
                        appState = getAppState();
                        if (appState == 1000) {
                            SessionStore.getInstance().isBusy = true;
                            Intent msgIntent = new Intent("CallInitiationEvents");
                            msgIntent.putExtra("loc_msg", notificationType);
                            msgIntent.putExtra("message", callerName);
                            msgIntent.putExtra("session_id", sessionID);
                            msgIntent.putExtra("server_did", serverDid);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
                        } else {
                            notificationHelper.showJoinNotification(callerName, sessionID, serverDid,
                                    notificationAlertType);
                        }
                    }
                    break;
                case 4:
                    SessionStore sessionStore = SessionStore.getInstance();
                    // Checks isAvailable instead of isBusy, and nothing happens when the app is
                    // not in the foreground.
                    if (sessionStore.isAvailable) {
                        String callerName = data.getString("MESSAGE");
                        String sessionID = data.getString("SESSION_ID");
                        sessionStore.sessionId = sessionID;
                        double latitude = Double.parseDouble(data.getString("LAT", ""));
                        double longitude = Double.parseDouble(data.getString("LNG", ""));
                        appState = getAppState();
                        if (appState == 1000) {
                            sessionStore.isBusy = true;
                            Intent msgIntent = new Intent("CallInitiationEvents");
                            msgIntent.putExtra("loc_msg", notificationType);
                            msgIntent.putExtra("location", callerName);
                            msgIntent.putExtra("lat", latitude);
                            msgIntent.putExtra("lng", longitude);
                            msgIntent.putExtra("session", sessionID);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
                        }
                    }
                    break;
                case 100:
                    // message is declared here and reused by cases 2 and 5.
                    String message = data.getString("MESSAGE");
                    notificationHelper.showMessageNotification(notificationType, message, notificationAlertType);
                    break;
                case 2:
                    // Type 100 ignores this preference. Types 2, 5 and 100 post under their own
                    // type as id, so the id 1 cancel does not clear them.
                    if (preferences.getBoolean("is_like_notif", true)) {
                        message = data.getString("MESSAGE");
                        notificationHelper.showMessageNotification(notificationType, message, notificationAlertType);
                    }
                    break;
                case 5:
                    // Type 5 never sets isBusy and is handled whatever the session state.
                    appState = getAppState();
                    message = data.getString("MESSAGE");
                    if (appState == 1000) {
                        Intent msgIntent = new Intent("CallInitiationEvents");
                        msgIntent.putExtra("loc_msg", notificationType);
                        msgIntent.putExtra("message", message);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
                    } else {
                        notificationHelper.showMessageNotification(notificationType, message, notificationAlertType);
                    }
                    break;
                case 6:
                    // Parsed before the busy check, so a bad value throws even when no session
                    // would receive it.
                    int numOfCasters = Integer.valueOf(data.getString("NUM_OF_CASTERS"));
                    if (SessionStore.getInstance().isBusy) {
                        Intent enterpriseMsgIntent = new Intent("EntCastEvents");
                        enterpriseMsgIntent.putExtra("loc_msg", notificationType);
                        enterpriseMsgIntent.putExtra("num_of_casters", numOfCasters);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(enterpriseMsgIntent);
                    }
                    break;
            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; the offer's JSON errors are handled
            // inside its case.
            LogUtils.logException(e);
        }
    }

    /**
     * Implemented by CommandProcessor, which receives the whole push bundle for type 8.
     */
    public interface CommandHandler {
        void handleCommand(Context context, Bundle data);
    }
}

/*
 * Sends the user's answer to a pairing request to the server. The request's pairing string lives
 * in one static field that setPairingString fills. Both accept and reject read it, send it with
 * the device id from preferences and reset it to an empty string, so each stored string serves one
 * answer.
 */
package com.dorronia.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorronia.support.ApiClient;

public class PairingHelper {
    private static String pairingString = "";

    public static void acceptPairRequest(Context context) {
        String pairString = PairingHelper.pairingString;
        // A device id never stored in preferences is sent as -1.
        int deviceId = PreferenceManager.getDefaultSharedPreferences(context).getInt("ng_device_id", -1);
        final ApiClient apiClient = new ApiClient(context);
        // Sent asynchronously with no callbacks, so the field is cleared without waiting for the
        // server's reply.
        apiClient.sendAsync(
                apiClient.buildUrl(
                        "accept_pair_request",
                        "PAIR_STRING", pairString,
                        "DID", String.valueOf(deviceId),
                        "TRIGGER", "ACCEPT",
                        "LIFE_TIME_MIN", String.valueOf(480)
                ),
                null,
                null
        );
        PairingHelper.setPairingString("");
    }

    public static void rejectPairRequest(Context context, String trigger) {
        String pairString = PairingHelper.pairingString;
        int deviceId = PreferenceManager.getDefaultSharedPreferences(context).getInt("ng_device_id", -1);
        final ApiClient apiClient = new ApiClient(context);
        apiClient.sendAsync(
                apiClient.buildUrl(
                        "reject_pair_request",
                        "PAIR_STRING", pairString,
                        "DID", String.valueOf(deviceId),
                        "TRIGGER", trigger
                ),
                null,
                null
        );
        PairingHelper.setPairingString("");
    }

    public static void setPairingString(String pairingString) {
        PairingHelper.pairingString = pairingString;
    }
}

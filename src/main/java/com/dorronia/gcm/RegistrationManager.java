/*
 * Obtains the push registration token and keeps it in default preferences together with the app
 * version code it was obtained under. registerWithCallback returns the stored token when it still
 * matches the current version and otherwise fetches a new one on a background thread. register
 * always fetches and then reports the token to the server. A token stored under another version
 * counts as missing, so an app update forces a new fetch.
 */
package com.dorronia.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.dorronia.pro.R;
import com.dorronia.support.ApiClient;
import com.dorronia.support.LogUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationManager {
    private Context context;

    public RegistrationManager(Context context) {
        this.context = context;
    }

    /**
     * Example: a token saved at version code 12 is ignored once the app runs as 13; the
     * Integer.MIN_VALUE default also makes a token without a stored version count as stale.
     */
    private String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(RegistrationManager.Prefs.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        int registeredVersion = prefs.getInt(RegistrationManager.Prefs.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(RegistrationManager.Prefs.PROPERTY_REG_ID, regId);
        editor.putInt(RegistrationManager.Prefs.PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Called only from the fetch thread. A reply with RESPONSE_TYPE "1" and EMERGENCY "1" fetches
     * preferences, and any other "1" reply stores the token again. A JSON error or a null response
     * clears the stored token, so the next registerWithCallback fetches anew.
     */
    private void sendRegistrationToServer(String registrationId) {
        try {
            ApiClient apiClient = new ApiClient(context, false);
            String url = apiClient.buildUrl("sendRegistration", "REG_ID", registrationId);
            JSONObject response = apiClient.fetchJson(url);
            if ("1".equals(response.getString("RESPONSE_TYPE"))) {
                if ("1".equals(response.getString("EMERGENCY"))) {
                    apiClient.fetchPreferences();
                } else {
                    storeRegistrationId(context, registrationId);
                }
            }
        } catch (JSONException e) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(RegistrationManager.Prefs.PROPERTY_REG_ID, "").commit();
            LogUtils.logException(e);
        } catch (NullPointerException e) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(RegistrationManager.Prefs.PROPERTY_REG_ID, "").commit();
            LogUtils.logException(e);
        }
    }

    /**
     * The version code is what detects app updates; a missing package becomes an unchecked
     * RuntimeException.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The token request blocks, so it runs on a new thread. With a callback, onTokenReceived runs
     * on that thread and the server is not contacted; without one the token goes to
     * sendRegistrationToServer. An empty token reports its error on the worker thread, while an
     * IOException posts it to the main looper.
     */
    private void fetchToken(final RegistrationCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String token;
                try {
                    final String googleAppId = context.getResources().getString(R.string.google_app_id_strings);
                    token  = InstanceID.getInstance(context)
                            .getToken(googleAppId,
                                    "GCM",
                                    null);
                    if (!token.isEmpty()) {
                        // Stored before it is reported, so a later registerWithCallback can reuse
                        // it.
                        storeRegistrationId(context, token);
                        if (callback != null) {
                            callback.onTokenReceived(token);
                        } else {
                            sendRegistrationToServer(token);
                        }
                    } else {
                        if (callback != null) {
                            callback.onTokenError(context.getResources().getString(R.string.gcm_token_error));
                        }
                    }
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onTokenError(context.getResources().getString(R.string.gcm_token_error));
                            }
                        }
                    });

                    LogUtils.logException(e);
                }
            }
        }).start();
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void register() {
        fetchToken(null);
    }

    public void registerWithCallback(RegistrationCallback callback) {
        String tokenId = getStoredRegistrationId(context);
        // A stored token is returned synchronously on the caller's thread; a fetched one arrives
        // later from the worker.
        if (tokenId != null && !tokenId.isEmpty()) {
            callback.onTokenReceived(tokenId);
        } else {
            fetchToken(callback);
        }
    }

    public interface RegistrationCallback {
        void onTokenReceived(String tokenId);
        void onTokenError(String message);
    }

    static class Prefs {
        static final String PROPERTY_REG_ID = "registration_id";
        static final String PROPERTY_APP_VERSION = "app_version";
    }

}

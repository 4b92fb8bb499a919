package com.dorronia.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the app's web API at pref "db_url". A request is an HTTP GET of a URL made by
 * buildUrl; the answer is a JSON object, and RESPONSE_TYPE "1" means success. sendAsync and
 * sendAsyncNoRetry run the request on a TaskExecutor thread and its callbacks on the main thread.
 * Each client serves one request.
 */
public class ApiClient {

    private static final String DEFAULT_DB_URL = "https://app.company.example/wuc_ws/dpr.php/wuc?";

    private Context context;
    /** Whether sendAsync keeps a request that could not reach the server in PendingRequests. */
    private boolean retry;
    private JSONObject response;
    private boolean success;
    private LogListener logListener;
    /** Extra query pairs sent with the request. */
    private Map<String, String> params = new LinkedHashMap<>();
    /** Values the callbacks store for each other. */
    private Bundle values = new Bundle();

    public ApiClient(Context context) {
        this(context, true);
    }

    public ApiClient(Context context, boolean retry) {
        this.context = context;
        this.retry = retry;
    }

    /**
     * URL-encodes the value as UTF-8.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.logException(e);
            return value;
        }
    }

    /**
     * The token of the current sign-in, or the one saved in pref "cookie_token" when this process
     * has none yet.
     */
    private String getCookieToken() {
        String token = SessionStore.getInstance().cookieToken;

        if (token == null || token.isEmpty()) {
            token = PreferenceManager.getDefaultSharedPreferences(context).getString("cookie_token", "");
        }

        return token;
    }

    /**
     * Builds the request URL: db_url, "ACTION=" action, each key and URL-encoded value, then the
     * URL-encoded cookie token, e.g. "...wuc?ACTION=signout&DID=7&TOKEN=abc". Null keyValues add no
     * pairs.
     *
     * @param action    The server action
     * @param keyValues Keys and values, alternating
     *
     * @return The URL, ending with the TOKEN value
     */
    public String buildUrl(String action, String... keyValues) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder url = new StringBuilder(prefs.getString("db_url", DEFAULT_DB_URL))
                .append("ACTION=").append(action).append("&");

        if (keyValues != null) {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                url.append(keyValues[i]).append("=").append(encode(keyValues[i + 1])).append("&");
            }
        }

        url.append("TOKEN=").append(encode(getCookieToken()));
        return url.toString();
    }

    /**
     * Adds a query pair sent with the request.
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Adds the last known location (prefs "curr_lat" and "curr_lng", saved by LocationTracker) as
     * the LAT and LNG pairs of the request to the given URL.
     *
     * @param url The URL the location is sent with
     */
    public void putLocation(String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        putParam("LAT", String.valueOf(prefs.getFloat("curr_lat", 0.0F)));
        putParam("LNG", String.valueOf(prefs.getFloat("curr_lng", 0.0F)));
    }

    /**
     * GETs the URL and reads the JSON answer into response and success.
     *
     * @return The error when no JSON answer was read, or null
     */
    private Exception request(String url) {
        response = null;
        success = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();
            response = new JSONObject(sb.toString());
            success = "1".equals(response.optString("RESPONSE_TYPE"));
        } catch (IOException | JSONException e) {
            LogUtils.logException(e);
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Appends the extra pairs to the URL.
     */
    private String withParams(String url) {
        StringBuilder sb = new StringBuilder(url);

        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append("&").append(param.getKey()).append("=").append(encode(param.getValue()));
        }

        return sb.toString();
    }

    private void send(String url, final Runnable onResponse, final Runnable onDone, final boolean keep) {
        final String fullUrl = withParams(url);
        // the pairs go with this request only: a client sent again (a retry) sends just the URL it is given
        params.clear();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Exception error = request(fullUrl);

                // an IOException means the server could not be reached
                if (error instanceof IOException && keep) {
                    PendingRequests.getInstance().getPending().add(new FailedRequest(fullUrl));
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null && logListener != null) {
                            logListener.log(error.toString());
                        }

                        if (onResponse != null) {
                            onResponse.run();
                        }

                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the request in the background. Once it ends, the LogListener gets the error if no JSON
     * answer came, then onResponse runs (getResponse() null without an answer), then onDone; all on
     * the main thread. Either callback may be null. A request that could not reach the server is
     * kept in PendingRequests, unless this client was made with retry false.
     */
    public void sendAsync(String url, Runnable onResponse, Runnable onDone) {
        send(url, onResponse, onDone, retry);
    }

    /**
     * Like sendAsync, but a request that could not reach the server is not kept.
     */
    public void sendAsyncNoRetry(String url, Runnable onResponse, Runnable onDone) {
        send(url, onResponse, onDone, false);
    }

    /**
     * Sends the request on the calling thread; the LogListener gets the error if no JSON answer came.
     *
     * @return The JSON answer, or null when none came
     */
    public JSONObject fetchJson(String url) {
        Exception error = request(withParams(url));

        if (error != null && logListener != null) {
            logListener.log(error.toString());
        }

        return response;
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * True when the answer had RESPONSE_TYPE "1" and no callback called markFailed.
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * Marks the request failed, e.g. when its answer could not be used.
     */
    public void markFailed() {
        success = false;
    }

    /**
     * Receives the errors of requests that fail before a JSON answer is read. Null removes it.
     */
    public void setLogListener(LogListener logListener) {
        this.logListener = logListener;
    }

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    /**
     * Returns the value stored by putInt, or 0.
     */
    public int getInt(String key) {
        return values.getInt(key);
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    /**
     * Returns the value stored by putString, or null.
     */
    public String getString(String key) {
        return values.getString(key);
    }

    /**
     * Removes every value stored by putInt and putString.
     */
    public void clear() {
        values.clear();
    }

    /**
     * Returns the app's version name, e.g. "1.0.0".
     */
    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the server's preferences, each under its own name with its JSON type (boolean, int or
     * string), and their stamp as "pref_stamp".
     *
     * @param stamp The INFO_STAMP of the preferences
     * @param prefs The PREFS object
     */
    public void commitNewPreferences(String stamp, JSONObject prefs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Iterator<String> keys = prefs.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = prefs.opt(key);

            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }

        editor.putString("pref_stamp", stamp).commit();
    }

    /**
     * Fetches the user's preferences (get_prefs) on the calling thread and saves them.
     */
    public void fetchPreferences() {
        try {
            JSONObject result = fetchJson(buildUrl("get_prefs", (String[]) null));
            commitNewPreferences(result.getString("INFO_STAMP"), result.getJSONObject("PREFS"));
        } catch (JSONException | NullPointerException e) {
            LogUtils.logException(e);
        }
    }

    /**
     * Receives the errors of a request.
     */
    public interface LogListener {
        void log(String errors);
    }
}

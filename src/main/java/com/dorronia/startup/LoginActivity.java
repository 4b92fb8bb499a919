package com.dorronia.startup;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.dorronia.gcm.RegistrationManager;
import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;
import com.dorronia.support.ApiClient;
import com.dorronia.support.BaseAlertActivity;
import com.dorronia.support.InfoActivity;
import com.dorronia.support.LocationTracker;
import com.dorronia.support.LogUtils;
import com.dorronia.support.ScheduledLocationManager;
import com.dorronia.support.ScreenConfig;
import com.dorronia.support.SessionStore;
import com.dorronia.support.ShortcutHelper;
import com.dorronia.support.TaskExecutor;
import com.dorronia.support.DorroNiaApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base code for the login screens.
 */
public abstract class LoginActivity extends BaseAlertActivity implements ApiClient.LogListener {

    /** Basic object to synchronize state modifications. */
    protected static final Object stateLock = new Object();

    /** For showing status. */
    protected TextView statusText;

    /** For user sign-in with email. */
    protected TextInputEditText emailField;

    /** For user sign-in with password. */
    protected TextInputEditText passwordField;

    /** Used to contain a progress dialog spinner. */
    protected FrameLayout progressOverlay;

    /** Handles Twitter login. */
    protected TwitterAuthClient twitterAuthClient;

    /** Handles Facebook login. */
    protected CallbackManager callbackManager;

    /** Manages Google+ API connection on behalf of this Activity. */
    protected com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    /** Server-assigned device ID. */
    protected int deviceId = -1;

    /** Handles location retrieval. */
    protected LocationTracker locationTracker;

    /** Shared {@link SharedPreferences} object. */
    protected SharedPreferences prefs;

    /** Indicates if this session has device ID. */
    protected boolean hasDid;

    /** Holds the pending server call count after device has been initialized. */
    protected int pendingCount = 0;

    /** Token which identifies client session. */
    protected String cookieToken = "";

    /** OAuth type so that the correct API will be used for gathering, and revoking, credentials. */
    protected String oAuthType;

    /** Contains the attributes of the current user's configuration. */
    protected ScreenConfig userConfig;

    /** Holds pending fetch flags. */
    protected android.support.v4.util.ArrayMap<String, Boolean> pendingFlags;

    /** Indicates if a new device ID was just assigned. */
    protected boolean deviceJustRegistered;

    /** Indicates if user enabled location service. */
    protected boolean locationEnabled;

    /** Extras passed on to the next screen. */
    protected Bundle extras;

    /** Indicates if the screen was opened from a deep link. */
    protected boolean isDeepLink;

    /** Parameters of the deep link. */
    protected ArrayList<String> deepLinkParams;

    /** Used for initializing dependencies. */
    private void injectComponents() {
        ((DorroNiaApp) getApplication()).getAppComponent().inject(this);
    }

    /**
     * Builds the update stamps which are sent during initialization.
     *
     * @return The update stamps, or an empty String on failure
     */
    private String buildInfoStamps() {
        String prefStamp            = prefs.getString("pref_stamp", "");
        String userDetailsStamp     = prefs.getString("user_details_stamp", "");
        String uxActionsStamp       = prefs.getString("ux_actions_stamp", "");
        String stamps               = "";

        try {
            JSONObject json = new JSONObject();
            json.put("get_prefs", prefStamp);
            json.put("get_user_details", userDetailsStamp);
            json.put("get_user_ux_actions",uxActionsStamp);
            stamps = json.toString();
        } catch (JSONException ignored) {}

        return stamps;
    }

    /**
     * Retrieves the preferences of the current user. Only use in cases of setting up new client session.
     */
    private void fetchPrefs() {
        final ApiClient client  = new ApiClient(this);
        client.setLogListener(this);
        client.sendAsync(client.buildUrl("get_prefs", (String[]) null), new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject root                                 = client.getResponse();
                    String infoStamp                                = root.getString("INFO_STAMP");
                    JSONObject prefs                                = root.getJSONObject("PREFS");
                    client.commitNewPreferences(infoStamp, prefs);

                    // set custom share options
                    String isShare                                  = prefs.getString("IS_SHARE");

                    if (isShare.equals("1")) {
                        String shareMessage                         = prefs.getString("SHARE_MESSAGE");
                        LoginActivity.this.prefs.edit().putBoolean("is_share", true).putString("share_message", shareMessage).commit();
                    }

                    // is there a ready update?
                    String currentVersionStr                        = client.getAppVersion(LoginActivity.this);
                    JSONObject jsonProductVersion                   = new JSONObject(prefs.getString("PRODUCTS_VERSION"));
                    int marketValue                                 = Integer.parseInt(jsonProductVersion.getString("android").replace(".", ""));
                    int marketProValue                              = Integer.parseInt(jsonProductVersion.getString("android_pro").replace(".", ""));
                    int currentValue                                = Integer.parseInt(currentVersionStr.replace(".", ""));

                    // attempt correct formatting for last resort value
                    if (currentValue < 100) {
                        currentValue = currentValue * 10;
                    }

                    if (marketValue > currentValue) {
                        LoginActivity.this.prefs.edit().putBoolean("is_update", true).commit();
                    }

                    if (marketProValue > currentValue) {
                        LoginActivity.this.prefs.edit().putBoolean("is_pro_update", true).commit();
                    }
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    proceedToTabs(userConfig);
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Signs the user out of Google+.
     */
    private void signOutGoogle() {
        if (googleApiClient == null) {
            // connect first; signing out happens once connected
            connectGoogleClient();
        } else if (googleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            com.google.android.gms.auth.api.Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {

                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }

    /**
     * Connects {@link LoginActivity#googleApiClient} and signs out once connected. Used on sign-out when
     * {@link LoginActivity#googleApiClient} is <code>null</code>.
     */
    private void connectGoogleClient() {
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        com.google.android.gms.auth.api.Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                                                new ResultCallback<Status>() {
                                                    @Override
                                                    public void onResult(Status status) {

                                                    }
                                                }
                                        );
                                    }
                                }
                        );
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addOnConnectionFailedListener(new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {

                    }
                })
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API)
                .build();
        googleApiClient.connect();
    }

    /**
     * Handles the result of an attempted Google+ authorization.
     *
     * @param result The value returned by the API
     */
    private void handleGoogleResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            acct.getIdToken();
            checkUserExists("google", acct.getEmail());
        } else {
            signOutOAuth();
            showLoginError();
        }
    }

    /**
     * Clears existing Twitter session.
     *
     * @param context The given Context
     */
    private void clearTwitterSession(Context context) {
        TwitterCore core  = TwitterCore.getInstance();
        TwitterSession session       = core.getSessionManager().getActiveSession();

        if (session != null) {
            clearCookies(context);
            core.getSessionManager().clearActiveSession();
            core.logOut();
        }
    }

    /**
     * Clears cookies from the given context.
     *
     * @param context The given Context
     */
    private void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(context);
            cookieSyncMgr.startSync();
            CookieManager cookieManager     = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMgr.stopSync();
            cookieSyncMgr.sync();
        }
    }

    /**
     * Shows an error specific to logging in.
     */
    protected void showLoginError() {
        clearLocalSession();
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(false);
                showAlertDialog("AlertDialogFragment", 0, 0, getResources().getString(R.string.LOGIN_ERROR), null, null);
            }
        });
    }

    /**
     * Clears account related values from {@link SharedPreferences}.
     */
    protected void clearLocalSession() {
        if (!oAuthType.isEmpty()) {
            signOutOAuth();
        }

        prefs.edit()
                .putString("registration_id", "")
                .putString("o_auth_type", "")
                .putString("pref_stamp", "")
                .putString("user_details_stamp", "")
                .putString("ux_actions_stamp", "")
                .putString("username", "")
                .commit();

        if (fileExists("wus_config")) {
            deleteFile("wus_config");
        }
    }

    /**
     * Returns the app's Manifest version code.
     *
     * @return The version code
     */
    protected int getAppVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Starts location updates.
     */
    protected void startLocationUpdates() {
        locationTracker = new LocationTracker(this, new LocationTracker.LocationListener() {
            @Override
            public void onStopped() {}

            @Override
            public void onLocation(Location location) {
                hasLocationFix       = true;
                lastLatitude         = location.getLatitude();
                lastLongitude        = location.getLongitude();
                setDevice();
            }

            @Override
            public void onError(com.google.android.gms.common.ConnectionResult connectionResult) {
                hasLocationFix       = false;
                setDevice();
            }
        });
        // high accuracy priority, 15 seconds
        locationTracker.setRequestParams(LocationRequest.PRIORITY_HIGH_ACCURACY, 15 * 1000L, 0.0F);
        locationTracker.createClient();
        locationTracker.start();
    }

    /**
     * When true, location is not requested during sign-in.
     *
     * @return Whether the location request is skipped
     */
    protected boolean isLocationSkipped() {
        return false;
    }

    /**
     * Signs the user out of the current OAuth SDK.
     */
    public void signOutOAuth() {
        switch (oAuthType) {
            case "google": {
                signOutGoogle();
                break;
            }

            case "facebook": {
                com.facebook.login.LoginManager.getInstance().logOut();
                break;
            }

            case "twitter": {
                clearTwitterSession(getApplicationContext());
                break;
            }
        }

        oAuthType = "";
        prefs.edit().putString("o_auth_type", "").commit();
    }

    /**
     * Initializes the the device-client session.
     *
     * @param regId The GCM registration ID returned by Google
     */
    protected void initDevice(String regId) {
        String resetInitStamps  = buildInfoStamps();
        String invisible        = prefs.getBoolean("is_invisible", false) ? "1" : "0";
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("init",
                new String[] { "DID", String.valueOf(deviceId), "INVISIBLE", invisible, "REG_ID", regId, "INFO_STAMPS", resetInitStamps }
        );

        if (hasLocationFix) {
            client.putLocation(url);
        }

        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker.setListener(null);
        }

        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject infoStamps = client.getResponse().getJSONObject("INFO_STAMPS");

                    boolean getUserDetails = infoStamps.getInt("get_user_details") == 1;
                    boolean getPrefs = infoStamps.getInt("get_prefs") == 1;
                    boolean getUserUxActions = infoStamps.getInt("get_user_ux_actions") == 1;
                    pendingFlags = new android.support.v4.util.ArrayMap<>();
                    pendingFlags.put("get_user_details", new Boolean(getUserDetails));
                    pendingFlags.put("get_prefs", new Boolean(getPrefs));
                    pendingFlags.put("get_user_ux_actions", new Boolean(getUserUxActions));
                } catch (JSONException | NullPointerException e) {
                    if (pendingFlags != null) {
                        pendingFlags.clear();
                        pendingFlags = null;
                    }
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    android.support.v4.util.ArrayMap<String, Boolean> localPendingFlags;

                    if (pendingFlags != null) {
                        localPendingFlags = new android.support.v4.util.ArrayMap<>(pendingFlags);
                        pendingFlags.clear();
                        pendingFlags = null;
                    } else {
                        localPendingFlags = null;
                    }

                    applyUpdateFlags(localPendingFlags);
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Stores credentials to preferences.
     *
     * @param email The user's email
     */
    protected void saveCredentials(String cookieToken, String email) {
        SessionStore.getInstance().cookieToken  = cookieToken;
        this.cookieToken                        = cookieToken;

        prefs.edit()
                .putInt("version_code", getAppVersionCode())
                .putString("username", email)
                .commit();
    }

    /**
     * Attempts to sign in or register the user with the specified login credentials.
     *
     * @param email The given email
     * @param password The given password
     */
    protected void attemptLogin(String email, String password, final Runnable callback) {
        // reset errors
        emailField.setError(null);
        hideKeyboard(emailField);
        passwordField.setError(null);
        hideKeyboard(passwordField);

        View focusView  = null;
        boolean cancel  = false;
        Resources res   = getResources();

        if (TextUtils.isEmpty(email)) {
            emailField.setError(res.getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            showAlertDialog("AlertDialogFragment", 0, 0, res.getString(R.string.error_invalid_email), null, null);
            return;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(res.getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!isValidPassword(password)) {
            showAlertDialog("AlertDialogFragment", 0, 0, res.getString(R.string.error_invalid_password), null, null);
            return;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            setProgressVisible(true);

            String sessionId    = prefs.getString("cookie_token", "");

            if (!sessionId.isEmpty()) {
                logOut(callback);
            } else if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Attempts to login the user through an OAuth request.
     *
     * @param urlPrefix The URL prefix to be used before the call is made
     * @param oAuthType The given type of OAuth
     * @param loginName Indicates the login name of the user
     */
    protected void oAuthLogin(final String urlPrefix, String oAuthType, final String loginName) {
        setProgressVisible(true);
        emailField.setError(null);
        hideKeyboard(emailField);
        passwordField.setError(null);
        hideKeyboard(passwordField);

        this.oAuthType = oAuthType;
        final ApiClient client  = new ApiClient(this);
        final String url        = client.buildUrl(urlPrefix + "_by_o_auth", "LOGIN_NAME", loginName, "LOGIN_PASS", "", "O_AUTH_TYPE", oAuthType, "CLIENT_ENSURE", "ABC");
        sendLogin(client, url, loginName);
    }

    /**
     * Sends the sign-in request with the device ID, then proceeds, or handles the error code.
     *
     * @param client    The ApiClient that built the request
     * @param loginUrl  The request URL, without the device ID
     * @param loginName The login name of the user
     */
    protected void sendLogin(final ApiClient client, final String loginUrl, final String loginName) {
        String url              = appendDid(loginUrl, client);
        client.setLogListener(LoginActivity.this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    String cookieToken  = client.getResponse().getString("USER_COOKIE_TOKEN");
                    saveCredentials(cookieToken, loginName);
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    proceedAfterAuth();
                } else {
                    clearOAuthState();
                    handleErrorCode(client, loginUrl, loginName);
                }
            }
        });
    }

    /**
     * Sets underlined text.
     *
     * @param textView The given TextView
     * @param txt       The given text
     */
    protected void setUnderlinedText(TextView textView, String txt) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(txt);
        ssb.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
        textView.setText(ssb);
    }

    /**
     * Sets the legal clause text link.
     *
     * @param textView  The given TextView
     * @param txtArr    The given array of texts
     */
    protected void setLinkedTerms(TextView textView, String[] txtArr) {
        String txt      = txtArr[0];
        String termsText = txtArr[1];
        String privacyText = txtArr[2];
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(txt);

        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openInfo("https://web.company.example/tos.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openInfo("https://web.company.example/privacy-policy.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };

        int termsStart = txt.indexOf(termsText);
        int termsLength = termsText.length();
        int termsEnd = termsStart + termsLength;
        int privacyStart = txt.indexOf(privacyText);
        int privacyLength = privacyText.length();
        int privacyEnd = privacyStart + privacyLength;

        ssb.setSpan(
                termsSpan,
                termsStart,
                termsEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        ssb.setSpan(
                privacySpan,
                privacyStart,
                privacyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        textView.setText(ssb);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Handles the error code returned by the server.
     *
     * @param client    The given ApiClient
     * @param loginUrl  The login request URL, without the device ID
     * @param loginName The login name of the user
     */
    protected void handleErrorCode(ApiClient client, String loginUrl, String loginName) {
        int errorCode   = 0;

        try {
            errorCode = client.getResponse().getInt("RESPONSE_ERROR_CODE");
        } catch (JSONException | NullPointerException e) {
            showLoginError();
            LogUtils.logException(e);
        }

        switch (errorCode) {
            case 312: {
                // sign-up error: user already exists
                clearLocalSession();
                setProgressVisible(false);
                Resources res = getResources();
                showAlertDialog("AlertDialogFragment", 0, 0, res.getString(R.string.ERROR_TYPE_SIGNUP_ALREADY_EXISTS), null, null);
                break;
            }

            case 329: {
                // username does not exist
                clearLocalSession();
                setProgressVisible(false);
                Resources res = getResources();
                showAlertDialog("AlertDialogFragment", 0, 0, res.getString(R.string.ERROR_TYPE_SIGNIN_WRONG_USERNAME), null, null);
                break;
            }

            case 310: {
                // wrong password
                clearLocalSession();
                setProgressVisible(false);
                Resources res = getResources();
                showAlertDialog("AlertDialogFragment", 0, 0, res.getString(R.string.ERROR_TYPE_SIGNIN_WRONG_PASSWORD), null, null);
                break;
            }

            case 318: {
                // retry without the device ID
                retryOAuthLogin(client, loginUrl, loginName);
                break;
            }

            default: {
                showLoginError();
            }
        }
    }

    /**
     * Proceeds with session flow.
     *
     * @param config The given ScreenConfig object
     */
    protected void proceedToTabs(ScreenConfig config) {
        decrementPending();

        if (getPendingCount() == 0) {
            if (config == null) {
                showLoginError();
            } else {
                if (locationEnabled && checkPlayServices(false)) {
                    // Check for location permission
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // Kick off location scheduling service
                        startService(new Intent(getApplicationContext(), ScheduledLocationManager.class));
                    }
                }

                prefs.edit()
                        .putBoolean("has_launched", true)
                        .putInt("ng_device_id", deviceId)
                        .putString("myDeviceDID", "")
                        .putString("cookie_token", cookieToken)
                        .commit();
                Intent mainIntent = new Intent(this, TabsActivity.class);

                if (extras != null) {
                    mainIntent.putExtras(extras);
                }

                mainIntent.putExtra("wus_config", config);
                launchIntent(mainIntent);
            }
        }
    }

    /**
     * Ends the current user's server-based session.
     *
     * @param onLoggedOut Event to invoke after the user signs out
     */
    protected void logOut(final Runnable onLoggedOut) {
        int deviceId                = prefs.getInt("ng_device_id", -1);
        final ApiClient client      = new ApiClient(this);
        client.sendAsyncNoRetry(client.buildUrl("signout", "DID", String.valueOf(deviceId)), null, new Runnable() {
            @Override
            public void run() {
                if (client.getSuccess()) {
                    clearAllSession();

                    if (onLoggedOut != null) {
                        onLoggedOut.run();
                    }
                } else {
                    // also clears the local session
                    showLoginError();
                }
            }
        });
    }

    /**
     * Builds the device ID parameter to be used for the specified {@link ApiClient}.
     *
     * @param url       The request URL
     * @param client    The current ApiClient
     *
     * @return The URL with added device ID value, if applicable.
     */
    protected String appendDid(String url, ApiClient client) {
        String did = prefs.getString("myDeviceDID", "");

        if (did.isEmpty()) {
            if (deviceId != -1) {
                hasDid                  = true;
                String devIdStr         = String.valueOf(deviceId);
                url                     += "&DID=" + devIdStr;
                client.putParam("DID", devIdStr);
            }
        } else {
            try {
                hasDid                  = true;
                deviceId                = Integer.parseInt(did);
            } catch (NumberFormatException e) {
                deviceId                = -1;
                hasDid                  = false;
                LogUtils.logException(e);
            }
            url                         += "&DID=" + did;
            client.putParam("DID", did);
        }

        return url;
    }

    /**
     * Returns the number of server calls still pending.
     *
     * @return The number of pending server calls
     */
    protected int getPendingCount() {
        synchronized (stateLock) {
            return pendingCount;
        }
    }

    /**
     * Sets the value of {@link LoginActivity#pendingCount}.
     *
     * @param cnt The new pending count
     */
    protected void setPendingCount(int cnt) {
        synchronized (stateLock) {
            pendingCount = cnt;
        }
    }

    /**
     * Decrements {@link LoginActivity#pendingCount}.
     */
    protected void decrementPending() {
        synchronized (stateLock) {
            --pendingCount;
        }
    }

    /**
     * Fetches the current user's details, in terms of company and rating.
     */
    protected void fetchUserDetails() {
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("get_user_details", (String[]) null);
        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result           = client.getResponse();
                    String flagUrl              = result.getString("FLAG_URL");
                    String entLogoUrl           = result.getString("COMPANY_LOGO_URL");
                    String entName              = result.getString("COMPANY_NAME");
                    String infoStamp            = result.getString("INFO_STAMP");
                    int rating                  = result.getInt("RATING");

                    prefs.edit()
                            .putInt("ng_my_rating", rating)
                            .putString("flag_url", flagUrl)
                            .putString("ent_logo_url", entLogoUrl)
                            .putString("ent_name", entName)
                            .putString("user_details_stamp", infoStamp)
                            .commit();
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    proceedToTabs(userConfig);
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Loads the current user's UX actions json into memory.
     */
    protected void loadUxActions() {
        if (fileExists("wus_config")) {
            try {
                userConfig      = new ScreenConfig(readConfig(this));
                proceedToTabs(userConfig);
            } catch (JSONException | NullPointerException e) {
                showLoginError();
                LogUtils.logException(e);
            }
        } else {
            final ApiClient client  = new ApiClient(this);
            String url              = client.buildUrl("get_user_ux_actions", (String[]) null);
            client.setLogListener(this);
            client.sendAsyncNoRetry(url, new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result           = client.getResponse();
                        String infoStamp            = result.getString("INFO_STAMP");
                        prefs.edit().putString("ux_actions_stamp", infoStamp).commit();
                        writeConfigFile(result.toString());
                    } catch (JSONException | NullPointerException e) {
                        client.markFailed();
                        LogUtils.logException(e);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    client.setLogListener(null);

                    if (client.getSuccess()) {
                        JSONObject response     = client.getResponse();

                        try {
                            userConfig = new ScreenConfig(response);
                        } catch (JSONException | NullPointerException e) {
                            showLoginError();
                            LogUtils.logException(e);
                        }

                        proceedToTabs(userConfig);
                    } else {
                        showLoginError();
                    }
                }
            });
        }
    }

    /**
     * Writes the given String to the file used to store the ScreenConfig.
     *
     * @param data The config data to write
     */
    protected void writeConfigFile(String data) {
        FileOutputStream fos = null;

        try {
            fos = openFileOutput("wus_config", Context.MODE_PRIVATE);
            fos.write(data.getBytes() );
        } catch (Exception e) {
            LogUtils.logException(e);
        } finally {
            if (fos != null ) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.logException(e);
                }
            }
        }
    }

    /**
     * Checks whether the given login name exists, then signs in or signs up through OAuth.
     *
     * @param oAuthType The given type of OAuth
     * @param loginName The login name of the user
     */
    protected void checkUserExists(final String oAuthType, final String loginName) {
        prefs.edit().putString("o_auth_type", oAuthType).commit();
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("user_exists", "LOGIN_NAME", loginName);
        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    int isExists = client.getResponse().getInt("IS_EXISTS");
                    client.putInt("IS_EXISTS", isExists);
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    signOutOAuth();
                    showLoginError();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    String urlPrefix = client.getInt("IS_EXISTS") == 1 ? "signin" : "signup";
                    oAuthLogin(urlPrefix, oAuthType, loginName);
                }
            }
        });
    }

    /**
     * Shows or hides the progress overlay.
     *
     * @param visible Whether the overlay is shown
     */
    protected void setProgressVisible(boolean visible) {
        if (visible) {
            this.progressOverlay.setVisibility(View.VISIBLE);
        } else {
            this.progressOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the current device from the session.
     */
    protected void removeDevice() {
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("get_device_to_remove", (String[]) null);
        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result   = client.getResponse();
                    client.putInt("DID", result.getInt("DID"));
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    unsetDevice(client.getInt("DID"));
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Renews the cookie token with the server, and applies it on the client end.
     */
    protected void renewCookieToken() {
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("redim_ct", (String[]) null);
        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    String lastToken            = client.getResponse().getString("USER_COOKIE_TOKEN");
                    SessionStore.getInstance().cookieToken = lastToken;
                    cookieToken                 = lastToken;
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    prefs.edit().putInt("ng_device_id", -1).commit();
                    deviceId = -1;
                    hasDid = false;
                    proceedAfterAuth();
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Clears notifications, OAuth state and all session values stored on the device.
     */
    protected void clearAllSession() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        if (!oAuthType.isEmpty()) {
            signOutOAuth();
        }

        prefs.edit()
                .putInt("ng_device_id", -1)
                .putString("registration_id", "")
                .putString("cookie_token", "")
                .putString("o_auth_type", "")
                .putString("pref_stamp", "")
                .putString("user_details_stamp", "")
                .putString("ux_actions_stamp", "")
                .putString("username", "")
                .putString("db_url", "https://app.company.example/wuc_ws/dpr.php/wuc?")
                .commit();

        SessionStore session    = SessionStore.getInstance();
        session.cookieToken     = "";
        session.deviceId        = -1;
        deviceId                = -1;
        cookieToken             = "";

        if (fileExists("wus_config")) {
            deleteFile("wus_config");
        }
    }

    /**
     * Removes the current device from the server-based session. Initializes the removal of the server and client session
     * if need be.
     *
     * @param did The device ID to unset
     */
    protected void unsetDevice(final int did) {
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("unset_device", "DID", String.valueOf(did));
        client.setLogListener(this);
        client.sendAsyncNoRetry(url, null, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    prefs.edit().putInt("ng_device_id", -1).commit();
                    deviceId                        = -1;
                    hasDid                          = false;
                    renewCookieToken();
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Opens an Activity to display information from local assets or remote webpage.
     *
     * @param link The given asset URI or webpage URL
     */
    protected void openInfo(String link) {
        Intent intent = new Intent(LoginActivity.this, InfoActivity.class);
        intent.putExtra("info_url", link);
        startActivity(intent);
    }

    /**
     * Indicates if the specified email is valid or not.
     *
     * @param email The given email
     *
     * @return If the given email is valid
     */
    protected boolean isValidEmail(String email) {
        return email.contains("@");
    }

    /**
     * Indicates if the specified password is valid or not.
     *
     * @param password The given password
     *
     * @return If the given password is valid
     */
    protected boolean isValidPassword(String password) {
        return password.length() >= 6;
    }

    /**
     * Returns the <code>R.layout</code> ID.
     *
     * @return The layout ID
     */
    protected abstract int getLayoutId();

    /**
     * Returns the padded <code>R.layout</code> ID.
     *
     * @return The padded layout ID
     */
    protected abstract int getPaddedLayoutId();

    /**
     * Hides the mobile keyboard.
     *
     * @param editText The EditText associated
     */
    protected void hideKeyboard(EditText editText) {
        if (editText.isFocused()) {
            editText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Clears OAuth login workflow state.
     */
    protected void clearOAuthState() {
        SessionStore.getInstance().cookieToken = "";
        cookieToken             = "";
    }

    /**
     * Requests the location permission and starts location updates when appropriate.
     *
     * @return Whether requesting location or not
     */
    protected boolean requestLocationPermission() {
        boolean result  = true;

        if (!isLocationSkipped() && LocationTracker.isLocationEnabled(LoginActivity.this) && checkPlayServices(true)) {
            if (checkAndRequestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1)) {
                // permission already granted
                startLocationUpdates();
            }
        } else {
            result              = false;
        }

        return result;
    }

    /**
     * Updates the terms text for this page's current context.
     *
     * @param textView  The given TextView
     * @param pageCode  The given page code value
     */
    protected void setTermsText(TextView textView, String pageCode) {
        String[] txtArr                             = new String[3];
        Resources res                               = getResources();
        String by                                   = getStringById(R.string.by_text, res);
        String actionText                           = "";

        switch (pageCode) {
            case "signin": {
                actionText                          = getStringById(R.string.signing_in_text, res);
                break;
            }

            case "signup": {
                actionText                          = getStringById(R.string.signing_up_text, res);
                break;
            }

            case "code": {
                actionText                          = getStringById(R.string.continuing_text, res);
                break;
            }

            default: {
                actionText                          = getStringById(0, res);
                break;
            }
        }

        txtArr[0]                                   = by + " " + actionText + " " + getStringById(R.string.creds_submission_agreement_text, res);
        txtArr[1]                                   = getStringById(R.string.terms_of_service_text_lower, res);
        txtArr[2]                                   = getStringById(R.string.privacy_policy_text, res);
        setLinkedTerms(textView, txtArr);
    }

    /**
     * Retries the OAuth login without the device ID. Used for error code 318.
     *
     * @param client    The given ApiClient
     * @param url       The URL to call
     * @param loginName The username of the current user
     */
    protected void retryOAuthLogin(final ApiClient client, String url, final String loginName) {
        deviceId                            = -1;
        hasDid                              = false;

        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    String cookieToken  = client.getResponse().getString("USER_COOKIE_TOKEN");
                    saveCredentials(cookieToken, loginName);
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    proceedAfterAuth();
                } else {
                    clearOAuthState();
                    showLoginError();
                }
            }
        });
    }

    /**
     * Proceeds after the authentication portion of the current screen. Proceeds to the last check prior to actual session
     * launch.
     */
    protected void proceedAfterAuth() {
        checkLocationStatus();
    }

    /**
     * Determines if user turned on location services.
     */
    protected void checkLocationStatus() {
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("get_user_service_status", (String[]) null);
        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result   = client.getResponse();
                    JSONObject services = result.getJSONObject("SERVICES");
                    int locationCode    = services.getInt("LOCATION");
                    locationEnabled      = locationCode == 1;
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    boolean awaitingLocation        = false;

                    if (locationEnabled) {
                        awaitingLocation = requestLocationPermission();
                    }

                    if (!awaitingLocation) {
                        setDevice();
                    }
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Sets the server-based device for tracking installs and usage analytics.
     */
    protected void setDevice() {
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker.setListener(null);
            // No fix is pending any more: onResume restarts none.
            locationTracker = null;
        }

        final ApiClient client  = new ApiClient(this);
        String appVersion       = client.getAppVersion(this);
        String countryCode      = Locale.getDefault().getCountry();
        String url              = client.buildUrl("set_device", "VERSION", appVersion, "COUNTRY_CODE", countryCode, "AFF_ID", "1");

        if (hasDid) {
            client.putParam("DID", String.valueOf(deviceId));
            url                 += "&DID=" + String.valueOf(deviceId);
        }

        client.setLogListener(this);
        client.sendAsyncNoRetry(url, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = client.getResponse();
                    deviceId = result.getInt("DID");
                    prefs.edit().putInt("ng_device_id", deviceId).commit();

                    if (!hasDid) {
                        deviceJustRegistered = true;
                    }
                } catch (JSONException | NullPointerException e) {
                    client.markFailed();
                    LogUtils.logException(e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    registerGcm();
                } else {
                    deviceId = -1;
                    showLoginError();
                }
            }
        });
    }

    /**
     * Handles permissions after user's response.
     *
     * @param requestCode   The request code passed in
     * @param permissions   The requested permissions
     * @param grantResults  The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    // We can still push device up, if user denies location
                    setDevice();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets the pending call count from the given flags and starts the needed fetches. A null map means every fetch is
     * needed.
     *
     * @param pendingFlags The fetch flags, or null
     */
    protected void applyUpdateFlags(android.support.v4.util.ArrayMap<String, Boolean> pendingFlags) {
        boolean getUserDetails          = true;
        boolean getPrefs                = true;
        boolean getUserUxActions        = true;
        int cnt                         = 3;

        if (pendingFlags != null) {
            getUserDetails              = pendingFlags.get("get_user_details");

            if (!getUserDetails) {
                --cnt;
            }

            getPrefs                    = pendingFlags.get("get_prefs");

            if (!getPrefs) {
                --cnt;
            }

            getUserUxActions            = pendingFlags.get("get_user_ux_actions");
        }

        setPendingCount(cnt);

        TaskExecutor executor           = TaskExecutor.getInstance();

        if (cnt > 1) {
            if (getUserDetails) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchUserDetails();
                    }
                });
            }

            if (getPrefs) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchPrefs();
                    }
                });
            }
        }

        if (getUserUxActions) {
            if (fileExists("wus_config")) {
                deleteFile("wus_config");
            }
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadUxActions();
            }
        });
    }

    /**
     * Launches <code>Intent</code> of the associated <code>Activity</code>.
     *
     * @param intent The given Intent
     */
    protected void launchIntent(Intent intent) {
        if (!isDeepLink || deepLinkParams == null) {
            startActivity(intent);
            finish();
        } else {
            intent.putStringArrayListExtra("deep_link_params", deepLinkParams);
            intent.putExtra("is_deep_link", isDeepLink);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Acknowledges the Privacy Policy legal document.
     */
    protected void acknowledgePrivacy() {
        final ApiClient client  = new ApiClient(this);
        String url              = client.buildUrl("prv_ack", (String[]) null);
        client.setLogListener(new ApiClient.LogListener() {
            @Override
            public void log(String errors) {
                showLoginError();
            }
        });
        client.sendAsyncNoRetry(url, null, new Runnable() {
            @Override
            public void run() {
                client.setLogListener(null);

                if (client.getSuccess()) {
                    String regId = prefs.getString("registration_id", "");

                    if (regId.isEmpty()) {
                        registerGcm();
                    } else {
                        initDevice(regId);
                    }
                } else {
                    showLoginError();
                }
            }
        });
    }

    /**
     * Handles result of OAuth login attempt, depending on the selected login method.
     *
     * @param requestCode      The given request code
     * @param resultCode       The given result code
     * @param data             The given data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (oAuthType) {
            case "google": {
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleResult(result);
                break;
            }

            case "facebook": {
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
            }

            case "twitter": {
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Obtains a GCM registration token, then initializes the device session.
     */
    protected void registerGcm() {
        if (checkPlayServices(true)) {
            RegistrationManager regMgr = new RegistrationManager(this);
            regMgr.registerWithCallback(new RegistrationManager.RegistrationCallback() {
                @Override
                public void onTokenReceived(String token) {
                    initDevice(token);
                }

                @Override
                public void onTokenError(String error) {
                    // proceed without token/anonymous in case of fail
                    initDevice("");
                }
            });
        } else {
            // proceed without token/anonymous in case of fail
            initDevice("");
        }
    }

    /**
     * Shows the login error when a request reports an error.
     *
     * @param errors The given errors
     */
    @Override
    public void log(String errors) {
        showLoginError();
    }

    /**
     * Sets the layout, injects components and initializes the session fields.
     *
     * @param savedInstanceState The saved state, or null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // begin activity initialization
        int layoutId    = getLayoutId();

        if (layoutId != -1) {
            setContentView(layoutId);
        }

        // begin TranslucentStatus if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // initialize the Service Locator
        injectComponents();

        // initialize other dependencies
        oAuthType        = prefs.getString("o_auth_type", "");
        deviceId         = prefs.getInt("ng_device_id", -1);

        // deep link and notification extras are passed on to the next screen
        Intent intent    = getIntent();
        extras           = intent.getExtras();
        isDeepLink       = intent.getBooleanExtra("is_deep_link", false);
        deepLinkParams   = intent.getStringArrayListExtra("deep_link_params");

        // pad below the translucent status bar if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int paddedLayoutId  = getPaddedLayoutId();

            if (paddedLayoutId != -1) {
                FrameLayout framelayout = findViewById(paddedLayoutId);
                framelayout.setPadding(0, getStatusBarHeight(), 0, 0);
                ArrayList<View> allViews        = getAllViews(framelayout);
                int allViewsSize                = allViews.size();

                for (int i = 0; i < allViewsSize; i++) {
                    View view = allViews.get(i);

                    if (view instanceof Button) {
                        view.setBackgroundResource(R.drawable.signin_btn_ripple);
                    }
                }
            }
        }
    }

    /**
     * Stops location updates and removes the shortcut.
     */
    @Override
    protected void onPause() {
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker.setListener(null);
        }

        ShortcutHelper.removeShortcut(this);
        super.onPause();
    }

    /**
     * Requests again the location fix that onPause stopped while sign-in waited for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (locationTracker != null) {
            locationTracker.stop();
            startLocationUpdates();
        }
    }

}

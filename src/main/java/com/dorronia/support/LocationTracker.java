/*
 * Streams fused location fixes from a Google Play services client, stores each latest fix in the
 * default shared preferences and passes it to a LocationTracker.LocationListener. The order of
 * calls is createClient, then start. start connects only while the device location setting is on,
 * and onConnected then requests updates using the interval, displacement and priority fields. stop
 * removes the updates and disconnects. The requesting flag records whether updates are active, and
 * suspension, stop and startLocationUpdates all read or reset it.
 */
package com.dorronia.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.GregorianCalendar;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.dorronia.support.LocationListener {

    private GoogleApiClient apiClient;
    private boolean requesting = false;
    private Context context;
    private long interval;
    private float distance;
    private int priority;

    private LocationListener listener;

    /**
     * The body is empty, so every log call in this class produces no output.
     */
    private static void log(String message) {
    }

    /**
     * On KitKat and later, returns true for any location mode except off. On older versions,
     * returns true when the allowed-providers list is non-empty. Any failure to read the setting
     * is logged and gives false.
     */
    public static boolean isLocationEnabled (Context context) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                result = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            catch (Settings.SettingNotFoundException e) {
                LogUtils.logException(e);
            }
            catch (Exception e) {
                LogUtils.logException(e);
            }

        }
        else {
            String locationProviders;

            try {
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                result = !TextUtils.isEmpty(locationProviders);
            }
            catch (Exception e) {
                LogUtils.logException(e);
            }
        }

        return result;
    }

    /**
     * Only builds the client. createClient() must run before start() or stop(), since both use
     * apiClient.
     */
    private synchronized void buildApiClient() {
        // Registers this object for both connection callbacks, so everything after connect() runs
        // through onConnected, onConnectionSuspended and onConnectionFailed.
        this.apiClient = new GoogleApiClient.Builder(this.context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }

    /**
     * The normal and fastest intervals get the same value, so fixes arrive no more often than
     * interval. The smallest displacement drops any fix less than distance metres from the
     * previous one.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest result = new LocationRequest();

        result.setInterval(this.interval);
        result.setFastestInterval(this.interval);
        result.setSmallestDisplacement(this.distance);
        result.setPriority(this.priority);

        return result;
    }

    public LocationTracker(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
        // The defaults are 2 * 60 * 1000 = 120000 ms between fixes, at least 50 metres apart, with
        // balanced power accuracy.
        this.interval = 2 * 60 * 1000;
        this.distance = 50;
        this.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Returns whole seconds since the epoch, truncated; for example, 1500 ms becomes 1.
     */
    private long currentTimeSeconds() {
        long result;

        GregorianCalendar calendar = new GregorianCalendar();
        result = calendar.getTimeInMillis() / 1000;

        return result;
    }

    /**
     * Only stores the values; they take effect the next time createLocationRequest runs, when
     * updates are requested after connecting. The priority is kept as it was passed.
     */
    public void setRequestParams(int priority, long interval, float distance) {
        this.priority = priority;
        if (this.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
            this.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        else if (this.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        this.interval = interval;
        this.distance = distance;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Saves the fix before the listener is told. Latitude and longitude are narrowed to float
        // and stored with the time in seconds, and commit writes synchronously, so the preferences
        // hold the fix once the call returns.
        long timestamp = currentTimeSeconds();
        PreferenceManager.getDefaultSharedPreferences(this.context).edit()
            .putFloat("curr_lat", (float) location.getLatitude())
            .putFloat("curr_lng", (float) location.getLongitude())
            .putLong("curr_loc_ts", timestamp)
            .commit();

        if (this.listener != null) {
            this.listener.onLocation(location);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The updates ended with the connection, so the reconnect's onConnected requests them again.
        this.requesting = false;
        if (this.listener != null) {
            // null stands in for a ConnectionResult here, so every onError implementation must
            // accept null.
            this.listener.onError(null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log("onConnectionFailed: " + connectionResult.toString());
        if (this.listener != null) {
            this.listener.onError(connectionResult);
        }
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing, and calls no listener method, while location is off. apiClient must already
     * have been built by createClient.
     */
    public void start() {
        if (isLocationEnabled(this.context)) {
            this.apiClient.connect();
        }
    }

    protected void stopLocationUpdates() {
        // A client still connecting has no updates to remove, and removing them would throw.
        if (this.apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
        }
        // Disconnects whether or not updates were removed, then reports onStopped.
        this.apiClient.disconnect();
        this.requesting = false;

        if (this.listener != null) {
            this.listener.onStopped();
        }
    }

    /**
     * Acts only when there is something to undo: a live or pending connection, or a request
     * flagged as active. An IllegalStateException from the client is logged and swallowed.
     */
    public void stop() {
        try {
            if (this.apiClient.isConnected() || this.apiClient.isConnecting() || this.requesting) {
                stopLocationUpdates();
            }
        }
        catch (IllegalStateException e) {
            log("GoogleApiClient is not connected yet.");
            LogUtils.logException(e);
        }
    }

    /**
     * Must run before start or stop, since both dereference apiClient.
     */
    public void createClient() {
        buildApiClient();
    }

    // Requests updates when permitted; if updates are already running they are stopped instead.
    private void startLocationUpdates() {
        // Without fine-location permission nothing is requested and no callback reports it, so the
        // listener simply gets no fixes.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (this.requesting) {
                stopLocationUpdates();
            }
            else {
                // createLocationRequest reads the fields at this moment, so values given earlier
                // to setRequestParams apply here.
                LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, createLocationRequest(), this);
                this.requesting = true;
            }
        }
    }

    /**
     * onStopped follows stopLocationUpdates. onLocation gets each fix after it is saved. onError
     * gets the failure result, or null when the connection is suspended.
     */
    public interface LocationListener {
        void onStopped();
        void onLocation(Location location);
        void onError(ConnectionResult connectionResult);
    }
}

package com.dorronia.support;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;

/**
 * Background service that keeps requesting location updates through LocationTracker (every two
 * minutes or 50 m, its defaults) and sends each fix to the server through CoordinatesSender.
 * Started after sign-in when the user's location service is on, stopped on sign-out.
 */
public class ScheduledLocationManager extends Service {

    private LocationTracker locationTracker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationTracker == null) {
            locationTracker = new LocationTracker(this, new LocationTracker.LocationListener() {
                @Override
                public void onStopped() {}

                @Override
                public void onLocation(Location location) {
                    // LocationTracker has saved the fix to the prefs CoordinatesSender reads.
                    int deviceId = PreferenceManager.getDefaultSharedPreferences(ScheduledLocationManager.this).getInt("ng_device_id", -1);
                    new CoordinatesSender(ScheduledLocationManager.this, deviceId).sendCoordinatesInBackground();
                }

                @Override
                public void onError(ConnectionResult connectionResult) {
                    LogUtils.logMessage("ScheduledLocationManager: location unavailable");
                }
            });
            locationTracker.createClient();
            locationTracker.start();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker.setListener(null);
            locationTracker = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the fused
// location API, handed on to Android's LocationManager. High accuracy asks the GPS provider, any other
// priority the network provider; each app listener gets an android.location.LocationListener that
// forwards to it on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        // Requests go through without checking that the client is connected, unlike Play services,
        // which throws IllegalStateException for a GoogleApiClient that is not connected yet.
        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Updates always arrive on the main looper here, whereas Play services delivers them
            // on the looper of the thread that made the request.
            locationManager(client).requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
            registered.put(listener, forwarder);
            return new PendingResult<>(new Status(0));
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = registered.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
            return new PendingResult<>(new Status(0));
        }
    };

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private LocationServices() {
    }
}

package com.dorronia.support;

import android.location.Location;

/**
 * Receives the fused location updates requested by LocationTracker.
 */
public interface LocationListener extends com.google.android.gms.location.LocationListener {
    void onLocationChanged(Location location);
}

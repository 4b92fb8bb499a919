package com.dorronia.modules;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.a.x;

import com.google.android.gms.maps.model.LatLng;

public class LocationSearcher {

    // Cursor columns:
    // 1 - latitude
    // 2 - longitude

    private OnLocationFoundListener listener;
    private CursorCallbacks callbacks;
    private android.support.v4.a.j activity;

    public LocationSearcher(android.support.v4.a.j activity) {
        this.activity = activity;
        this.callbacks = new CursorCallbacks();
    }

    private class CursorCallbacks implements x.a_2<Cursor> {

        @Override
        public android.support.v4.b.c_2<Cursor> a(int id, Bundle args) {
            return null;
        }

        @Override
        public void a(android.support.v4.b.c_2<Cursor> loader) {

        }

        @Override
        public void a(android.support.v4.b.c_2<Cursor> loader, Cursor cursor) {
            parseCursor(cursor);
        }
    }

    /**
     * Column 1 is read as latitude and column 2 as longitude, both parsed from strings, so a
     * non-numeric value throws NumberFormatException. With an empty cursor latLng stays null and
     * the listener receives null.
     */
    private void parseCursor(Cursor cursor) {
        double lat, lon;
        LatLng latLng = null;

        while (cursor.moveToNext()) {
            // Only the last result is kept
            lat = Double.parseDouble(cursor.getString(1));
            lon = Double.parseDouble(cursor.getString(2));

            latLng = new LatLng(lat,lon);
        }

        if (listener != null)
            listener.onLocationFound(latLng);
    }

    public void setListener(OnLocationFoundListener listener) {
        this.listener = listener;
    }

    /**
     * Uses id 0. searchAddresses uses id 1. Both share the same callbacks, so either result ends
     * in parseCursor.
     */
    public void searchPlaces(String query) {
        Bundle args = new Bundle();
        // The query goes in under the key "query".
        args.putString("query", query);

        activity.f().b(0, args, callbacks);
    }

    public void searchAddresses(String query) {
        Bundle args = new Bundle();
        args.putString("query", query);

        activity.f().b(1, args, callbacks);
    }

    public interface OnLocationFoundListener {
        void onLocationFound(LatLng latLng);
    }

}

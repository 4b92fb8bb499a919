/*
 * Looks up a place name through Android's Geocoder and reports one LatLng to a listener.
 * searchPlaces and searchAddresses restart a loader under ids 0 and 1, with the query in a Bundle,
 * and CursorCallbacks builds a PlaceLoader for it. The PlaceLoader runs the asynchronous geocode
 * and posts a cursor back to the main thread. onLoadFinished hands that cursor to parseCursor,
 * which turns its rows into a LatLng and calls the listener set with setListener.
 */
package com.dorronia.modules;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.dorronia.support.LogUtils;

import java.util.List;

public class LocationSearcher {

    // Cursor columns:
    // 1 - latitude
    // 2 - longitude

    private OnLocationFoundListener listener;
    /**
     * One callbacks object serves both loader ids, so results of either search go through the same
     * parseCursor path.
     */
    private CursorCallbacks callbacks;
    private android.support.v4.app.FragmentActivity activity;
    private Geocoder geocoder;

    public LocationSearcher(android.support.v4.app.FragmentActivity activity) {
        this.activity = activity;
        this.callbacks = new CursorCallbacks();
        this.geocoder = new Geocoder(activity);
    }

    private class CursorCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // restartLoader discards any loader with the same id and builds a fresh one here, so
            // each search gets its own PlaceLoader with the query taken from the "query" key.
            return new PlaceLoader(activity, geocoder, args.getString("query"));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            parseCursor(cursor);
        }
    }

    /**
     * Finds the places named by the query through Android's Geocoder, best match only, and
     * delivers them on the main thread as rows of _id, latitude and longitude, the columns
     * parseCursor reads. A failed lookup delivers an empty cursor. The result is kept, so a
     * restarted activity does not search again.
     */
    private static class PlaceLoader extends Loader<Cursor> implements Geocoder.GeocodeListener {

        private Geocoder geocoder;
        private String query;
        private Cursor result;
        private Handler handler = new Handler(Looper.getMainLooper());

        PlaceLoader(Context context, Geocoder geocoder, String query) {
            super(context);
            this.geocoder = geocoder;
            this.query = query;
        }

        @Override
        protected void onStartLoading() {
            // Once a result is kept, starting again does not call forceLoad, so no second geocode
            // runs.
            if (result == null)
                forceLoad();
        }

        @Override
        protected void onForceLoad() {
            // Asks for at most one match, and the answer comes back through onGeocode or onError
            // on this object.
            geocoder.getFromLocationName(query, 1, this);
        }

        @Override
        public void onGeocode(List<Address> addresses) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "latitude", "longitude"});
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                // The _id column is the row index, 0 for the single match. Coordinates are stored
                // as strings and parsed back to doubles in parseCursor.
                cursor.addRow(new Object[] {i, String.valueOf(address.getLatitude()),
                        String.valueOf(address.getLongitude())});
            }
            deliver(cursor);
        }

        @Override
        public void onError(String errorMessage) {
            LogUtils.logMessage(errorMessage);
            deliver(new MatrixCursor(new String[] {"_id", "latitude", "longitude"}));
        }

        private void deliver(final Cursor cursor) {
            // Posting to the main looper keeps deliverResult and the write to result on the main
            // thread even if the geocoder calls back from another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result = cursor;
                    deliverResult(cursor);
                }
            });
        }
    }

    private void parseCursor(Cursor cursor) {
        double lat, lon;
        LatLng latLng = null;

        // An empty cursor leaves latLng null, so a failed or empty search still calls the
        // listener, with null.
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

    public void searchPlaces(String query) {
        Bundle args = new Bundle();
        args.putString("query", query);

        // Id 0 with restartLoader drops any earlier place search still running and starts over
        // with the new query.
        activity.getSupportLoaderManager().restartLoader(0, args, callbacks);
    }

    public void searchAddresses(String query) {
        Bundle args = new Bundle();
        args.putString("query", query);

        // Id 1 runs the same PlaceLoader as searchPlaces, and the separate id lets an address
        // search and a place search run side by side.
        activity.getSupportLoaderManager().restartLoader(1, args, callbacks);
    }

    public interface OnLocationFoundListener {
        void onLocationFound(LatLng latLng);
    }

}

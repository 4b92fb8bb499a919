package com.dorronia.modules;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorronia.pro.R;

/**
 * Map tab. The map is a renderer, so a plain stand-in view shows the point the map is centred on:
 * the user's last location (prefs curr_lat and curr_lng) until a search or view intent moves it
 * to a found place.
 */
public class EnterpriseMapFragment extends Fragment implements LocationSearcher.OnLocationFoundListener {

    private EnterpriseMapListener listener;
    private LocationSearcher locationSearcher;
    private TextView mapView;
    private String castLoadingMsg;
    private int type;

    /**
     * Type 0 (a start-cast notification) starts a broadcast as soon as the fragment is created.
     */
    public static EnterpriseMapFragment newInstance(int type, int themeColor, int textColor, String castLoadingMsg) {
        EnterpriseMapFragment fragment = new EnterpriseMapFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("cast_loading_msg", castLoadingMsg);
        fragment.setArguments(args);

        return fragment;
    }

    public static EnterpriseMapFragment newInstance(int themeColor, int textColor, String castLoadingMsg) {
        return newInstance(-1, themeColor, textColor, castLoadingMsg);
    }

    /**
     * A search intent looks up the typed query, a view intent the place in its data. The map
     * moves when the place is found.
     */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            locationSearcher.searchAddresses(intent.getStringExtra(SearchManager.QUERY));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            locationSearcher.searchPlaces(intent.getDataString());
        }
    }

    /**
     * Centres the map on the user's last known location. Run by the positive button of the
     * smaller-area prompt (107) and when the map is shown.
     */
    public void moveToUserLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        moveTo(new LatLng(prefs.getFloat("curr_lat", 0f), prefs.getFloat("curr_lng", 0f)));
    }

    private void moveTo(LatLng latLng) {
        if (mapView != null)
            mapView.setText(latLng.latitude + ", " + latLng.longitude);
    }

    /**
     * A search that finds no place asks for a smaller area (107), whose button returns the map to
     * the user's location.
     */
    @Override
    public void onLocationFound(LatLng latLng) {
        if (latLng != null) {
            moveTo(latLng);
        } else {
            TabsActivity activity = (TabsActivity) getActivity();
            if (activity != null)
                activity.showAlertDialog("ChooseSmallerAreaDialog", 107, 1,
                        getString(R.string.CHOOSE_SMALLER_AREA), getString(R.string.ok_button_text), null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EnterpriseMapListener) {
            listener = (EnterpriseMapListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement EnterpriseMapListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type");
            castLoadingMsg = args.getString("cast_loading_msg");
        }

        locationSearcher = new LocationSearcher(getActivity());
        locationSearcher.setListener(this);

        // Type 0: opened from a start-cast notification, like the start-cast tab
        if (type == 0)
            listener.onStartCast(castLoadingMsg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TextView(getActivity());
        mapView.setGravity(Gravity.CENTER);
        moveToUserLocation();

        return mapView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by the host context
     * in order for the fragment to interact with it
     */
    public interface EnterpriseMapListener {
        void onStartCast(String castLoadingMsg);
    }
}

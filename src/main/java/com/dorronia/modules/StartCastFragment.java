/*
 * Hosts the broadcast screen: a button that asks the host to start a cast and, when HD mode is
 * enabled, a two-button toggle between regular and high resolution. newInstance packs the type,
 * colors, HD flags and loading message into arguments that onCreate reads back, and type 0 starts
 * the cast right away. The host must implement StartCastFragmentListener, which is bound on attach
 * and cleared on detach, so startCast does nothing while detached. The resolution choice is
 * written to the default shared preferences under "is_hd".
 */
package com.dorronia.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.dorronia.pro.R;
import com.dorronia.support.ShortcutHelper;

import info.hoang8f.android.segmented.SegmentedGroup;

public class StartCastFragment extends android.support.v4.app.Fragment {

    private StartCastFragmentListener listener;
    private String castLoadingMsg;
    /**
     * True between onResume and onPause, and the broadcast button ignores taps while it is false.
     */
    private boolean active = true;
    private boolean hdMode = false;
    private boolean isHd = true;
    private int type;
    private int themeColor, textColor;

    public static StartCastFragment newInstance(int type, String castLoadingMsg,
                                                int themeColor, int textColor, boolean hdMode, boolean isHd) {

        StartCastFragment fragment = new StartCastFragment();
        Bundle args = new Bundle();
        args.putBoolean("hd_mode", hdMode);
        args.putBoolean("is_hd", isHd);
        args.putInt("type", type);
        args.putInt("theme_color",themeColor);
        args.putInt("text_color",textColor);
        args.putString("cast_loading_msg", castLoadingMsg);
        fragment.setArguments(args);

        return fragment;
    }

    private void attachListener(Context context) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof StartCastFragmentListener) {
            listener = (StartCastFragmentListener) context;
        } else{
            // A host without the listener interface fails at once here, before the shortcut is
            // added.
            throw new RuntimeException(context.toString() + " must implement StartCastFragmentListener");
        }
        ShortcutHelper.addShortcut(context);
    }

    private void saveHdMode(boolean hdState) {
        Activity activity = getActivity();
        // Does nothing when detached. commit writes synchronously, and TabsPagerAdapter reads
        // "is_hd" back when it next builds this fragment.
        if (activity != null)
            PreferenceManager.getDefaultSharedPreferences(activity)
                             .edit()
                             .putBoolean("is_hd", hdState)
                             .commit();
    }

    private TabsActivity getTabsActivity() {
        TabsActivity tabsActivity = null;

        Activity activity = getActivity();
        // Returns null when the host is another activity, so trackScreen then sends nothing.
        if (activity instanceof TabsActivity)
            tabsActivity = (TabsActivity)activity;

        return tabsActivity;
    }

    private void trackScreen(String name) {
        TabsActivity activity = getTabsActivity();
        if (activity!=null)
            activity.sendScreenAnalytics(name);
    }


    public void startCast(String castLoadingMsg) {
        // The listener is null before attach and after onDetach, so calls in those windows are
        // dropped.
        if (listener != null) {
            listener.onStartCast(castLoadingMsg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) below always attaches the listener, and this overload adds a call only
        // below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its initializer: type stays 0, so the cast still
        // starts from onCreate, with a null message.
        Bundle args = getArguments();
        if (args!=null) {
            type = args.getInt("type");
            themeColor = args.getInt("theme_color");
            textColor = args.getInt("text_color");
            hdMode = args.getBoolean("hd_mode");
            isHd = args.getBoolean("is_hd");
            castLoadingMsg = args.getString("cast_loading_msg");
        }

        // Type 0: opened from a start-cast notification
        if (type==0)
            startCast(castLoadingMsg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_cast, container, false);

        ImageButton broadcastButton = view.findViewById(R.id.scf_btn_broadcast);
        broadcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active) {
                    // The message passed on becomes the starting-broadcast string and replaces the
                    // one from the arguments.
                    castLoadingMsg = getString(R.string.STARTING_BROADCAST);
                    startCast(castLoadingMsg);
                }
            }
        });

        // The resolution group is made visible only in HD mode; otherwise it keeps the visibility
        // it has in the layout.
        if (hdMode) {
            final SegmentedGroup seg_grp = view.findViewById(R.id.scf_seg_grp_res);
            final RadioButton btn_reg = view.findViewById(R.id.scf_btn_res_reg);
            final RadioButton btn_high = view.findViewById(R.id.scf_btn_res_high);

            seg_grp.setVisibility(View.VISIBLE);
            seg_grp.setTintColor(themeColor);

            btn_reg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen button takes textColor and the other takes themeColor to mark the
                    // selection, and then the choice is saved.
                    btn_reg.setTextColor(textColor);
                    btn_high.setTextColor(themeColor);
                    saveHdMode(false);
                }
            });

            btn_high.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_reg.setTextColor(themeColor);
                    btn_high.setTextColor(textColor);
                    saveHdMode(true);
                }
            });

            // The initial selection follows isHd from the arguments, which TabsPagerAdapter fills
            // from the saved "is_hd" preference.
            if (isHd) {
                btn_high.setChecked(true);
                btn_high.setTextColor(textColor);
            } else {
                btn_reg.setChecked(true);
                btn_reg.setTextColor(textColor);
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Cleared first so that taps are ignored from the moment the fragment starts pausing.
        active = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Screen analytics are sent each time the pager reports this page as visible, not once per
        // creation.
        if (isVisibleToUser) {
            trackScreen("StartCastScreen");
        }
    }

    /**
     * This interface must be implemented by the host context
     * in order for the fragment to interact with it
     */
    public interface StartCastFragmentListener {
        void onStartCast(String castLoadingMsg);
    }
}

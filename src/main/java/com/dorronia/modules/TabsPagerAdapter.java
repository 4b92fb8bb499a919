/*
 * Builds the pages of a tabbed ViewPager from a ScreenConfig, where each screen name from the
 * config's screen map becomes a page ordered by its mapped position. getItem creates the fragment
 * for a name. For the map, viewer and start-cast screens it consumes the "notif_type" extra of the
 * activity's intent, so a notification can open the matching screen in a special mode.
 * instantiateItem records the real tag of each page's fragment, and the getMapFragment,
 * getViewerFragment and getArchiveFragment accessors use those tags to find live fragments through
 * the fragment manager.
 */
package com.dorronia.modules;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorronia.gcm.NotificationHelper;
import com.dorronia.support.ScreenConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private ScreenConfig tabsConfig;
    private android.support.v4.app.FragmentActivity activity;
    /**
     * Maps each screen name to its page position, as taken from the config. getPosition reads it
     * and the constructor sorts screenNames by it.
     */
    private HashMap<String,Integer> positionsByName; // Vital positions
    /**
     * Starts with placeholder strings "0", "1" and so on, and instantiateItem overwrites each
     * entry with the tag the fragment manager gave that page.
     */
    private ArrayList<String> fragmentTags; // Related to page index
    private ArrayList<String> screenNames; // Related to page index

    /**
     * Index 0 is always the landing page, followed by every other screen-map name in the order of
     * its screen-map position, so a page index is the position getPosition returns. Example:
     * landing "map_screen" with viewer_screen at 1 and archive_screen at 2 gives [map_screen,
     * viewer_screen, archive_screen].
     */
    public TabsPagerAdapter(android.support.v4.app.FragmentActivity activity, ScreenConfig tabsConfig) {
        super(activity.getSupportFragmentManager());

        this.activity = activity;
        this.tabsConfig = tabsConfig;
        // getCount returns the same count, so the pager shows as many pages as getActiveScreens
        // reports.
        int size = this.tabsConfig.getActiveScreens();
        this.positionsByName = this.tabsConfig.getScreenMap();

        String landingPage = this.tabsConfig.getLandingPage();

        fragmentTags = new ArrayList<>(size);
        screenNames = new ArrayList<>(size);

        fragmentTags.add(0, String.valueOf(0));
        screenNames.add(0,landingPage);

        if (size>1) {
            // Number of active tabs > 1
            int landingPageOffset=1;

            // HashMap key order is arbitrary, so names are first appended in any order and then
            // put in place by the sort below.
            for (String name : positionsByName.keySet()) {
                if (!name.equals(landingPage)) {
                    fragmentTags.add(landingPageOffset, String.valueOf(landingPageOffset));
                    screenNames.add(landingPageOffset, name);
                    landingPageOffset++;
                }
            }
            // Subtracting the mapped positions orders names ascending. Every name in screenNames,
            // the landing page included, must be a key of the map, or unboxing the missing value
            // throws.
            screenNames.sort((first, second) -> positionsByName.get(first) - positionsByName.get(second));
        }
    }

    private android.support.v4.app.Fragment findFragmentAt(int position) {
        // Until instantiateItem has stored a real tag for this position, the lookup uses the
        // placeholder string.
        return activity.getSupportFragmentManager().findFragmentByTag(fragmentTags.get(position));
    }

    public int getPosition(String screenName) {
        // Unboxing throws NullPointerException for a name missing from the screen map, so the
        // three fragment accessors fail when their screen is not configured.
        return positionsByName.get(screenName);
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        android.support.v4.app.Fragment fragment = null;

        // A name matching none of the cases leaves fragment null.
        String name = screenNames.get(position);
        int theme_color = tabsConfig.getThemeColor();
        int text_color = tabsConfig.getTextColor();

        switch (name) {

            //
            // CASE 1 - MAP screen
            //
            case "map_screen": {
                Intent received = activity.getIntent();
                int type = received.getIntExtra("notif_type", -1);
                // The extra is reset to -1 right after reading, so only the first of the map,
                // viewer and start-cast pages to be created sees the notification type. For
                // example, with notif_type 0 and both map and start-cast pages, whichever getItem
                // runs first gets type 0 and the other gets -1.
                received.putExtra("notif_type", -1);
                NotificationHelper helper = new NotificationHelper();

                String loading_cast_message = helper.getControlMessage(activity, received);

                switch (type) {
                    case 0: {
                        NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Opening from a type-0 notification clears all of the app's notifications
                        // before the map fragment is built with that type.
                        mNotificationManager.cancelAll();

                        fragment = EnterpriseMapFragment.newInstance(type, theme_color, text_color, loading_cast_message);
                        break;
                    }

                    default: {
                        fragment = EnterpriseMapFragment.newInstance(theme_color, text_color, loading_cast_message);
                        break;
                    }
                }

                break;
            }

            //
            // CASE 2 - VIEWER screen
            //
            case "viewer_screen": {
                Intent received = activity.getIntent();
                int type = received.getIntExtra("notif_type", -1);
                received.putExtra("notif_type", -1);
                NotificationHelper helper = new NotificationHelper();

                String loading_cast_message = helper.getControlMessage(activity, received);

                switch (type) {

                    case 10: {
                        NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll();
                        String session_id = received.getStringExtra("session_id");
                        int server_did = received.getIntExtra("server_did",-1);
                        // Type 10 carries a session to join, with session_id and server_did read
                        // from the same intent and server_did defaulting to -1.
                        fragment = JoinCastFragment.newInstance(true,type,theme_color,server_did,session_id, loading_cast_message);
                        break;
                    }

                    default: {
                        // Without a join notification the viewer gets false, type and server id
                        // -1, and an empty session id.
                        fragment = JoinCastFragment.newInstance(false,-1,theme_color,-1,"", loading_cast_message);
                        break;
                    }
                }

                break;
            }

            //
            // CASE 3 - START CAST screen
            //
            case "start_cast_screen": {
                Intent received = activity.getIntent();
                int type = received.getIntExtra("notif_type", -1);
                received.putExtra("notif_type", -1);
                NotificationHelper helper = new NotificationHelper();

                String loading_cast_message = helper.getControlMessage(activity, received);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                boolean hd_mode = sharedPref.getBoolean("hd_mode",false);
                // is_hd falls back to hd_mode when it was never saved, so enabling HD mode starts
                // on high resolution until StartCastFragment saves a choice.
                boolean is_hd = sharedPref.getBoolean("is_hd",hd_mode);

                switch (type) {
                    case 0: {

                        NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll();

                        fragment = StartCastFragment.newInstance(type, loading_cast_message, theme_color, text_color, hd_mode, is_hd);
                        break;
                    }

                    default: {
                        // Any other type becomes -1, so StartCastFragment does not start a cast
                        // from onCreate.
                        fragment = StartCastFragment.newInstance(-1, loading_cast_message, theme_color, text_color, hd_mode, is_hd);
                        break;
                    }
                }

                break;
            }

            //
            // CASE 4 - CHAT screen
            //
            case "subs_screen": {
                // The chat fragment receives its own page index.
                fragment = EnterpriseChatFragment.newInstance(position);
            }

            break;

            //
            // CASE 5 - ARCHIVE screen
            //
            case "archive_screen": {

                fragment = ArchiveFragment.newInstance(tabsConfig.getThemeColor());
            }

            break;
        }

        return fragment;
    }

    public EnterpriseMapFragment getMapFragment() {
        return (EnterpriseMapFragment)findFragmentAt(getPosition("map_screen"));
    }

    public JoinCastFragment getViewerFragment() {
        return (JoinCastFragment)findFragmentAt(getPosition("viewer_screen"));
    }

    public ArchiveFragment getArchiveFragment() {
        return (ArchiveFragment)findFragmentAt(getPosition("archive_screen"));
    }

    @Override
    public int getCount() {
        return tabsConfig.getActiveScreens();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With a single active screen every title is null.
        if (tabsConfig.getActiveScreens() > 1) {
            switch (screenNames.get(position)) {
                case "start_cast_screen": {
                    return "Broadcast";
                }

                case "subs_screen": return "Chat";

                case "map_screen":return "Map";

                case "viewer_screen": return "Viewer";

                case "archive_screen": return "Archive";

                default: return null;
            }
        } else
            return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment)super.instantiateItem(container, position);
        String tag = fragment.getTag();
        // super returns the existing fragment for this position or a new one from getItem. Either
        // way its tag is recorded so that findFragmentAt can find it later.
        fragmentTags.set(position, tag);

        return fragment;
    }

}

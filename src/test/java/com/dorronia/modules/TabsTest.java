/*
 * Tests the main screen: which tabs the user's screen config yields, sign-out, the update dialog,
 * dialogs raised by call-initiation events, join and broadcast offers across recreation, the map's
 * place search, and analytics for the chat tab. screens rewrites a user's screenConfig before
 * startTabs, and event delivers local broadcasts as the push service does while the app is in the
 * foreground. Dialogs are found by fragment tag and answered by clicking their buttons.
 */
package com.dorronia.modules;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorronia.AppTestBase;
import com.dorronia.modules.broadcast.main.BroadcastActivity;
import com.dorronia.modules.broadcast.main.BroadcastConfig;
import com.dorronia.pro.R;
import com.dorronia.startup.CodeCredsActivity;
import com.dorronia.support.DorroNiaApp;
import com.dorronia.support.SessionStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wucserver.WucServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and its tabs.
 */
public class TabsTest extends AppTestBase {

    /**
     * The five screen keys; screens writes each of them, so no earlier value survives.
     */
    private static final String[] SCREENS = { "map_screen", "viewer_screen", "start_cast_screen", "subs_screen", "archive_screen" };

    /** Gives the user only the named screens, the first one landing. */
    private static void screens(WucServer.User user, String... active) {
        // Edits the user's config map in place. active needs at least one entry, or active[0]
        // throws ArrayIndexOutOfBoundsException. For subs_screen, map_screen, both are set to 1
        // and the other three to 0, the count is 2 and the landing page is subs_screen.
        Map<String, Object> config = user.screenConfig;
        for (String s : SCREENS) {
            config.put(s, 0);
        }
        for (String s : active) {
            config.put(s, 1);
        }
        config.put("num_of_active_screens", active.length);
        config.put("landing_page", active[0]);
    }

    /** Sends an event as the push service does while the app is in the foreground. */
    private void event(Intent intent) {
        // loc_msg chooses the dialog: 9 pairing, 5 disconnect, 10 join and 0 incoming call, as the
        // tests below show.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.setAction("CallInitiationEvents"));
    }

    @Test
    public void tabsFollowTheScreenConfig() throws Exception {
        // With subs_screen then map_screen active, two tabs show, Chat then Map, with the landing
        // Chat tab selected, and the drawer header shows the signed-in email.
        screens(savedSession("ann@example.com"), "subs_screen", "map_screen");
        TabsActivity tabs = startTabs().get();
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabLayout.getVisibility());
        assertEquals(2, tabLayout.getTabCount());
        assertEquals("Chat", tabLayout.getTabAt(0).getText());
        assertEquals("Map", tabLayout.getTabAt(1).getText());
        assertTrue(tabLayout.getTabAt(0).isSelected());
        assertEquals("ann@example.com", text(tabs.findViewById(R.id.ndh_tv_username)));

        // With a single active screen the tab bar is gone and the pager holds one untitled page
        // showing the map fragment.
        screens(savedSession("bob@example.com"), "map_screen");
        tabs = startTabs().get();
        assertEquals(View.GONE, tabs.findViewById(R.id.tabs).getVisibility());
        ViewPager pager = tabs.findViewById(R.id.container);
        assertEquals(1, pager.getAdapter().getCount());
        assertNull(pager.getAdapter().getPageTitle(0));
        assertTrue(fragment(tabs, EnterpriseMapFragment.class).getView().isShown());
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        savedSession("ann@example.com");
        TabsActivity tabs = startTabs().get();
        signOutFromDrawer(tabs);
        // Sign-out opens the sign-in screen, the last request the server logged is signout, and
        // the cookie is cleared from the session and removed from preferences.
        assertEquals(CodeCredsActivity.class.getName(), waitForStarted(tabs).getComponent().getClassName());
        assertEquals("signout", server.log.get(server.log.size() - 1).get("ACTION"));
        assertEquals("", SessionStore.getInstance().cookieToken);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("cookie_token", null));
    }

    @Test
    public void failedSignOutShowsError() throws Exception {
        savedSession("ann@example.com");
        TabsActivity tabs = startTabs().get();
        // With the server stopped, sign-out shows SIGNOUT_ERROR in an alert and starts no
        // activity.
        server.stop();
        signOutFromDrawer(tabs);
        Dialog error = dialog(tabs, "AlertDialogFragment");
        assertEquals(tabs.getString(R.string.SIGNOUT_ERROR), text(error.findViewById(R.id.alert_dialog_message1)));
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void updateDialogOpensAppUrl() throws Exception {
        WucServer.User ann = savedSession("ann@example.com");
        // These per-user prefs make NewVersionDialog appear at start, and its positive button
        // opens app_url with ACTION_VIEW.
        ann.prefs.put("PRODUCTS_VERSION", "{\"android\":\"1.0.0\",\"android_pro\":\"1.1.0\"}");
        ann.prefs.put("app_url", "http://127.0.0.1/pro");
        TabsActivity tabs = startTabs().get();
        click(dialog(tabs, "NewVersionDialog"), R.id.positive_button2);
        Intent store = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://127.0.0.1/pro", store.getDataString());
    }

    @Test
    public void pairingAndMessageEvents() throws Exception {
        savedSession("ann@example.com");
        TabsActivity tabs = startTabs().get();
        // A loc_msg 9 event opens DevicePairingDialog with its message; the positive button sends
        // ACCEPT for the pairing string, the negative button REJECT.
        event(new Intent().putExtra("loc_msg", 9).putExtra("message", "Pair with Bob?").putExtra("pairing_string", "p1"));
        Dialog pairing = dialog(tabs, "DevicePairingDialog");
        assertEquals("Pair with Bob?", text(pairing.findViewById(R.id.alert_dialog_message2)));
        click(pairing, R.id.positive_button2);
        waitFor(() -> "ACCEPT".equals(server.pairs.get("p1")));
        event(new Intent().putExtra("loc_msg", 9).putExtra("message", "Pair with Cas?").putExtra("pairing_string", "p2"));
        click(dialog(tabs, "DevicePairingDialog"), R.id.negative_button2);
        waitFor(() -> "REJECT".equals(server.pairs.get("p2")));

        // loc_msg 5 opens DeviceDisconnectedDialog, and its positive button returns to the sign-in
        // screen.
        event(new Intent().putExtra("loc_msg", 5).putExtra("message", "Signed in on another phone"));
        Dialog message = dialog(tabs, "DeviceDisconnectedDialog");
        assertEquals("Signed in on another phone", text(message.findViewById(R.id.alert_dialog_message1)));
        click(message, R.id.positive_button1);
        assertEquals(CodeCredsActivity.class.getName(), waitForStarted(tabs).getComponent().getClassName());
    }

    @Test
    public void joinAndCastOffers() throws Exception {
        // The room sets up session s1 with the other user's device, matching the session_id and
        // server_did that the join event carries.
        WucServer.User cas = server.addUser("cas@example.com", "secret1");
        WucServer.Room room = new WucServer.Room();
        room.sessionId = "s1";
        room.did = server.addDevice(cas);
        room.userId = cas.id;
        server.rooms.put(room.sessionId, room);
        savedSession("ann@example.com");
        ActivityController<TabsActivity> controller = startTabs();
        TabsActivity tabs = controller.get();

        event(new Intent().putExtra("loc_msg", 10).putExtra("message", "Cas is live").putExtra("session_id", "s1")
                .putExtra("server_did", room.did));
        dialog(tabs, "JoinBroadcastDialog").findViewById(R.id.positive_button2).performClick();
        // Recreating right after the tap checks that the join survives the turn; the started
        // Intent is awaited on the instance that was tapped, and it opens BroadcastActivity as a
        // viewer, not a broadcaster.
        controller.recreate(); // the phone turns before the join is answered
        Intent join = waitForStarted(tabs);
        tabs = controller.get();
        assertEquals(BroadcastActivity.class.getName(), join.getComponent().getClassName());
        assertFalse(((BroadcastConfig) join.getParcelableExtra("cast_params")).isBroadcaster());

        // The app is marked busy before the offer, and declining must clear the flag.
        SessionStore.getInstance().isBusy = true;
        event(new Intent().putExtra("loc_msg", 0).putExtra("location", "Eve asks for a broadcast"));
        click(dialog(tabs, "IncomingCallDialog"), R.id.negative_button2);
        assertFalse("a declined offer leaves the app free for the next", SessionStore.getInstance().isBusy);

        event(new Intent().putExtra("loc_msg", 0).putExtra("location", "Dan asks for a broadcast"));
        dialog(tabs, "IncomingCallDialog");
        // the phone turns with the offer showing: the new screen shows it again
        tabs = controller.recreate().get();
        // After recreation the second offer's dialog shows again on the new instance with its
        // text, and accepting opens BroadcastActivity as broadcaster.
        Dialog incoming = dialog(tabs, "IncomingCallDialog");
        assertEquals("Dan asks for a broadcast", text(incoming.findViewById(R.id.alert_dialog_message2)));
        click(incoming, R.id.positive_button2);
        Intent cast = waitForStarted(tabs);
        assertEquals(BroadcastActivity.class.getName(), cast.getComponent().getClassName());
        assertTrue(((BroadcastConfig) cast.getParcelableExtra("cast_params")).isBroadcaster());
    }

    @Test
    public void mapShowsUserAndFoundPlace() throws Exception {
        screens(savedSession("ann@example.com"), "map_screen", "subs_screen");
        ActivityController<TabsActivity> tabs = startTabs();
        EnterpriseMapFragment map = fragment(tabs.get(), EnterpriseMapFragment.class);
        TextView mapView = (TextView) map.getView();
        // Each coordinate of fix() passes through float and back to double, so the expected digits
        // match a float value printed as a double.
        String userLocation = (double) (float) fix().getLatitude() + ", " + (double) (float) fix().getLongitude();
        assertEquals(userLocation, mapView.getText().toString());

        Address haifa = new Address(Locale.US);
        haifa.setLatitude(32.79);
        haifa.setLongitude(34.99);
        // The geocoder is reached through the private locationSearcher field and its geocoder
        // field, so its shadow can return chosen results.
        Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "locationSearcher"), "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(haifa));
        // An ACTION_SEARCH Intent delivered to the running screen makes the map search the query,
        // and the single result moves the text to 32.79, 34.99.
        tabs.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Haifa"));
        waitFor(() -> mapView.getText().toString().equals("32.79, 34.99"));

        // An empty result opens ChooseSmallerAreaDialog, and after its button is clicked the map
        // still shows the user's location.
        shadowOf(geocoder).setFromLocation(Collections.emptyList());
        tabs.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Atlantis"));
        click(dialog(tabs.get(), "ChooseSmallerAreaDialog"), R.id.positive_button1);
        assertEquals(userLocation, mapView.getText().toString());
    }

    @Test
    public void chatTabReportsItsScreen() throws Exception {
        screens(savedSession("ann@example.com"), "map_screen", "subs_screen");
        TabsActivity tabs = startTabs().get();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // With map_screen listed first, tab 1 is the chat tab; once it shows, the last hit's &cd
        // names EnterpriseChatScreen.
        assertTrue(fragment(tabs, EnterpriseChatFragment.class).getView().isShown());
        List<Map<String, String>> hits = ((DorroNiaApp) app).getTracker().getSentHits();
        assertEquals("EnterpriseChatScreen", hits.get(hits.size() - 1).get("&cd"));
    }
}

/*
 * Exercises how the app handles push data messages, notification taps and actions, referrer
 * broadcasts, token refresh, queued requests, shortcuts, the location service and analytics, with
 * each entry point started the way Android starts it. Messages go through push as alternating key
 * and value strings, and pushType builds them from DATA plus a TYPE. Whether a message opens a
 * dialog or posts a notification depends on whether openTabs has left TabsActivity resumed.
 * SessionStore and PendingRequests are singletons that outlive each test, so resetSession clears
 * them first.
 */
package com.dorronia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;

import com.dorronia.AppTestBase;
import com.dorronia.modules.TabsActivity;
import com.dorronia.modules.broadcast.main.BroadcastActivity;
import com.dorronia.pro.R;
import com.dorronia.startup.SplashActivity;
import com.dorronia.support.DorroNiaApp;
import com.dorronia.support.PendingRequests;
import com.dorronia.support.ScheduledLocationManager;
import com.dorronia.support.SessionStore;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages, notifications and background work, started as Android starts them.
 */
public class PushTest extends AppTestBase {
    /** The data of a push message of any type; TYPE is added. */
    private static final String[] DATA = { "MESSAGE", "hello", "SESSION_ID", "s1", "SERVER_DID", "101",
            "PAIR_STRING", "pair1", "LAT", "32.1", "LNG", "34.8", "RAD", "500", "ZOOM", "12",
            "RTC_ID", "{\"obj_value\":7}" };
    /**
     * Controller for the screen openTabs starts, kept so tests can pause, stop, restart or destroy
     * it to move the app between foreground and background.
     */
    private ActivityController<TabsActivity> tabs;

    /**
     * The singletons keep state between tests in the same process, so a busy flag, a session
     * cookie or queued requests left by one test would otherwise change how the next test's pushes
     * are handled.
     */
    @Before
    public void resetSession() {
        SessionStore.getInstance().isBusy = false;
        SessionStore.getInstance().cookieToken = "";
        PendingRequests.getInstance().getPending().clear();
    }

    /** Starts the app from the launcher with a saved session; the main screen is left resumed. */
    private TabsActivity openTabs() throws Exception {
        savedSession("ann@example.com");
        tabs = startTabs();
        return tabs.get();
    }

    /**
     * Returns the notification posted under the tag "notificationTag" with the given id, or null
     * when none is showing; several push types share id 1, so for that id it returns the latest
     * one.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("notificationTag", id);
    }

    private void pushType(String type) {
        // DATA is copied into an ArrayList because the list from Arrays.asList is fixed-size and
        // add would throw UnsupportedOperationException.
        List<String> kv = new ArrayList<>(Arrays.asList(DATA));
        kv.add("TYPE");
        kv.add(type);
        push(kv.toArray(new String[0]));
    }

    @Test
    public void foregroundPushesShowTheirDialogs() throws Exception {
        TabsActivity activity = openTabs();
        // Each row pairs a push TYPE with the tag of the dialog fragment it opens; types 0 and 1
        // both open IncomingCallDialog, and message reads the dialog text, which comes from DATA's
        // MESSAGE value "hello".
        String[][] table = { { "0", "IncomingCallDialog" }, { "5", "DeviceDisconnectedDialog" },
                { "1", "IncomingCallDialog" }, { "9", "DevicePairingDialog" }, { "10", "JoinBroadcastDialog" } };
        for (String[] row : table) {
            // Clears the busy flag before each push, as resetSession does once per test, so every
            // row starts from a free session.
            SessionStore.getInstance().isBusy = false;
            pushType(row[0]);
            assertEquals("type " + row[0], "hello", message(activity, row[1]));
        }
        // While the screen is resumed, none of these pushes posts a notification under id 1.
        assertNull(posted(1));
    }

    @Test
    public void backgroundPushesPostNotificationsWithTheirExtras() {
        // type, notification id, notif_type of the tap, extra the tap carries, its value
        String[][] table = { { "0", "1", "0", "message", "hello" }, { "1", "1", "0", "server_did", "101" },
                { "2", "2", "2", "message", "hello" }, { "3", "1", "3", "offer_staging_id", "7" },
                { "5", "5", "5", "message", "hello" }, { "10", "1", "10", "session_id", "s1" },
                { "100", "100", "100", "message", "hello" } };
        // A type 1 message without the place keys and a type 3 message without RTC_ID go first;
        // neither leaves notification 1 behind, so the rows below see only notifications built
        // from full DATA.
        push("TYPE", "1", "MESSAGE", "no place", "SERVER_DID", "101");
        push("TYPE", "3", "MESSAGE", "no offer");
        assertNull(posted(1));
        for (String[] row : table) {
            pushType(row[0]);
            // The notification id comes from the row: types 2, 5 and 100 post under their own
            // number, while 0, 1, 3 and 10 share id 1. The saved Intent of contentIntent is what a
            // tap would start.
            Intent tap = shadowOf(posted(Integer.parseInt(row[1])).contentIntent).getSavedIntent();
            assertEquals(TabsActivity.class.getName(), tap.getComponent().getClassName());
            // notif_type mostly equals the pushed type, but a type 1 tap carries 0, the same as
            // type 0.
            assertEquals("type " + row[0], Integer.parseInt(row[2]), tap.getIntExtra("notif_type", -1));
            // Extras are compared as strings, so int and string extras both match; for type 3,
            // offer_staging_id 7 is obj_value inside DATA's RTC_ID JSON, and for type 1,
            // server_did 101 is SERVER_DID.
            assertEquals("type " + row[0], row[4], String.valueOf(tap.getExtras().get(row[3])));
        }
    }

    @Test
    public void notificationTapOpensTabsAndActionsCancel() throws Exception {
        TabsActivity activity = openTabs();
        // Pausing and stopping puts the app in the background, so type 5 posts notification 5
        // instead of opening a dialog.
        tabs.pause().stop();
        pushType("5");
        posted(5).contentIntent.send();
        // Sending the PendingIntent only records the start; the recorded Intent is handed to the
        // same controller as a new Intent, and on resume the screen shows the dialog with the
        // message.
        Intent tap = shadowOf(app).getNextStartedActivity();
        tabs.newIntent(tap).restart().resume();
        assertEquals("hello", message(activity, "DeviceDisconnectedDialog"));

        tabs.pause().stop();
        pushType("10");
        // Type 10 posts under id 1; its first action and the first action of notification 101,
        // which showNotification posts for "live", are sent, and once the looper idles neither
        // notification remains.
        posted(1).actions[0].actionIntent.send();
        new NotificationHelper(app).showNotification("live");
        posted(101).actions[0].actionIntent.send();
        idle();
        assertNull(posted(1));
        assertNull(posted(101));
    }

    @Test
    public void commandsRunAndDataMessagesFetchPrefs() throws Exception {
        // Command 801 carries a sender id and a control message; with is_commandable set, it
        // starts SplashActivity, which forwards both to TabsActivity with notif_type 0, and
        // TabsActivity then starts BroadcastActivity with the message as cast_loading_msg.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_commandable", true).commit();
        push("TYPE", "8", "COM_TYPE", "801", "COM_BODY", "{\"sender_id\":4,\"ctrl_msg\":\"go\"}");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The session is saved after the push but before Splash is launched, so Splash goes on to
        // TabsActivity rather than to sign-in.
        savedSession("ann@example.com");
        Intent main = waitForStarted(launch(SplashActivity.class, open));
        assertEquals(TabsActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("go", main.getStringExtra("ctrl_msg"));
        assertEquals(4, main.getIntExtra("sender_id", -1));
        assertEquals(0, main.getIntExtra("notif_type", -1));
        Intent cast = waitForStarted(launch(TabsActivity.class, main));
        assertEquals(BroadcastActivity.class.getName(), cast.getComponent().getClassName());
        assertEquals("go", cast.getStringExtra("cast_loading_msg"));

        List<Integer> events = new ArrayList<>();
        // Records the loc_msg of every broadcast on either of the two actions it is registered
        // for, in arrival order.
        android.content.BroadcastReceiver listener = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra("loc_msg", -1));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("EntCastEvents"));
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("LocationUpdateEvents"));
        // With isBusy set, each of commands 802 to 811 yields one local broadcast whose loc_msg
        // equals its command number, in push order; here sender_id is the string "4", while 801
        // sent the number 4.
        SessionStore.getInstance().isBusy = true;
        String body = "{\"sender_id\":\"4\",\"CAM_POS\":\"1\",\"IS_MUTE\":\"1\",\"APP_POS\":\"background\",\"IS_CON_LOC\":\"1\"}";
        for (String command : new String[] { "802", "803", "804", "805", "806", "811" }) {
            push("TYPE", "8", "COM_TYPE", command, "COM_BODY", body);
        }
        assertEquals(Arrays.asList(802, 803, 804, 805, 806, 811), events);

        // the broadcast that 801 starts, as the main screen opens it
        ActivityController<BroadcastActivity> broadcast = Robolectric.buildActivity(BroadcastActivity.class, cast).setup();
        BroadcastActivity caster = broadcast.get();
        // Control commands are pushed only after the server holds a room under the key "server".
        waitFor(() -> server.rooms.containsKey("server"));
        // The mute values repeat, so the test checks that 804 sets the given state rather than
        // toggling it: "1" shows mic_off_selector both times and "0" shows mic_on_selector both
        // times.
        for (String mute : new String[] { "1", "1", "0", "0" }) {
            push("TYPE", "8", "COM_TYPE", "804", "COM_BODY", "{\"sender_id\":\"205\",\"IS_MUTE\":\"" + mute + "\"}");
            assertEquals(mute.equals("1") ? R.drawable.mic_off_selector : R.drawable.mic_on_selector,
                    shadowOf(caster.findViewById(R.id.mute_call_button).getBackground()).getCreatedFromResId());
        }
        // Sending front twice checks that 803 sets the named camera and that a repeated identical
        // command leaves it at front.
        for (int i = 0; i < 2; i++) {
            push("TYPE", "8", "COM_TYPE", "803", "COM_BODY", "{\"sender_id\":\"205\",\"CAM_POS\":\"front\"}");
            assertEquals("front", caster.viewModel.model.host.getCameraName());
        }
        caster.onClickEndCallButton(null);
        broadcast.pause().stop().destroy();

        // A bare type 7 message makes the app fetch its preferences, and the server's apiKey ends
        // up stored under video_api_key.
        push("TYPE", "7");
        assertEquals(server.apiKey, PreferenceManager.getDefaultSharedPreferences(app).getString("video_api_key", ""));
    }

    @Test
    public void tokenRefreshSendsRegistration() throws Exception {
        savedSession("ann@example.com");
        // Robolectric builds the service directly, and startCommand with flags 0 and start id 1
        // runs its refresh.
        Robolectric.buildService(WUSInstanceIDListenerService.class,
                new Intent(app, WUSInstanceIDListenerService.class)).create().startCommand(0, 1);
        // The expected token is read from InstanceID with the app id string and scope GCM; the
        // server device under the stored ng_device_id must receive it as regId, and it is also
        // kept under registration_id.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.google_app_id_strings), "GCM", null);
        int did = PreferenceManager.getDefaultSharedPreferences(app).getInt("ng_device_id", -1);
        waitFor(() -> token.equals(server.devices.get(did).regId));
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", ""));
    }

    @Test
    public void installReferrerOpensSplashWithDeepLink() throws Exception {
        // A referrer with no query still opens the next activity, with an empty deep_link_params
        // list.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://app.example/wus"));
        idle();
        assertEquals(0, shadowOf(app).getNextStartedActivity().getStringArrayListExtra("deep_link_params").size());
        // The query becomes a flat key, value list; a key ending in "=" and a key with no "=" both
        // get an empty value, so "ref=" and "x" each add an empty string after the key.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://app.example/wus?campaign=spring&code=42&ref=&x"));
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        savedSession("ann@example.com");
        Intent main = waitForStarted(launch(SplashActivity.class, open));
        assertEquals(TabsActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("is_deep_link", false));
        assertEquals(Arrays.asList("campaign", "spring", "code", "42", "ref", "", "x", ""),
                main.getStringArrayListExtra("deep_link_params"));
    }

    @Test
    public void pairingAnswersReachTheServer() throws Exception {
        savedSession("ann@example.com");
        // Each pairing push reuses notification id 1, so posted(1) is the one just pushed. Its
        // first action answers ACCEPT, its second REJECT, and swiping it away through deleteIntent
        // answers SWIPE_DISMISS.
        push("TYPE", "9", "MESSAGE", "pair?", "PAIR_STRING", "p-accept");
        posted(1).actions[0].actionIntent.send();
        push("TYPE", "9", "MESSAGE", "pair?", "PAIR_STRING", "p-reject");
        posted(1).actions[1].actionIntent.send();
        push("TYPE", "9", "MESSAGE", "pair?", "PAIR_STRING", "p-swipe");
        posted(1).deleteIntent.send();
        // The answers reach the server asynchronously, so the test waits for all three keys before
        // checking their values.
        waitFor(() -> server.pairs.size() == 3);
        assertEquals("ACCEPT", server.pairs.get("p-accept"));
        assertEquals("REJECT", server.pairs.get("p-reject"));
        assertEquals("SWIPE_DISMISS", server.pairs.get("p-swipe"));
    }

    @Test
    public void requestFailedWhileServerDownIsResentOnReturn() throws Exception {
        TabsActivity activity = openTabs();
        // With the server stopped, accepting a pair request fails and the request is queued in
        // PendingRequests; stopping the screen then writes the queue to the wus_ft file.
        server.stop();
        PairingHelper.setPairingString("p-later");
        PairingHelper.acceptPairRequest(activity);
        waitFor(() -> !PendingRequests.getInstance().getPending().isEmpty());
        tabs.pause().stop();
        assertTrue(app.getFileStreamPath("wus_ft").exists());
        server.restart();
        // Resuming after the server returns resends the queued acceptance, and the file is gone
        // once the request is sent.
        tabs.restart().resume();
        waitFor(() -> "ACCEPT".equals(server.pairs.get("p-later")));
        assertFalse(app.getFileStreamPath("wus_ft").exists());
    }

    @Test
    public void shortcutIsAddedWhenTabsGo() throws Exception {
        openTabs();
        // Destroying the main screen leaves exactly one dynamic shortcut, which opens
        // SplashActivity with notif_type 0.
        tabs.pause().stop().destroy();
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        Intent start = shortcuts.get(0).getIntent();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(0, start.getIntExtra("notif_type", -1));
    }

    @Test
    public void locationIsSentWhileSignedInAndStopsAtSignOut() throws Exception {
        TabsActivity activity = openTabs();
        // Robolectric records a service start without creating the service, so the test reads the
        // started Intent and builds and starts ScheduledLocationManager itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScheduledLocationManager.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ScheduledLocationManager.class, started).create().startCommand(0, 1);
        Location fix = fix();
        fix.setProvider(LocationManager.NETWORK_PROVIDER);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated again on every poll, in case it arrives before the service has
        // asked for updates; polling ends once the server has any coordinates.
        waitFor(() -> {
            shadowOf(manager).simulateLocation(fix);
            return !server.coordinates.isEmpty();
        });
        assertEquals("32.08", server.coordinates.get(0).get("LAT"));

        // Signing out finishes the screen, and stopping it then stops ScheduledLocationManager, as
        // the next stopped service shows.
        signOutFromDrawer(activity);
        waitFor(activity::isFinishing);
        tabs.pause().stop();
        assertEquals(ScheduledLocationManager.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenNamesReachAnalytics() throws Exception {
        // Tab 4 and then tab 0 are selected; after idling, the tracker holds two hits whose &cd
        // values name those screens in selection order.
        TabLayout tabLayout = openTabs().findViewById(R.id.tabs);
        tabLayout.getTabAt(4).select();
        tabLayout.getTabAt(0).select();
        idle();
        List<String> screens = new ArrayList<>();
        for (java.util.Map<String, String> hit : ((DorroNiaApp) app).getTracker().getSentHits()) {
            screens.add(hit.get("&cd"));
        }
        assertEquals(Arrays.asList("EntArchiveScreen", "StartCastScreen"), screens);
    }
}

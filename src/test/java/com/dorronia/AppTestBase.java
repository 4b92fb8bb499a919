package com.dorronia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.dorronia.gcm.WUSGcmListenerService;
import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;
import com.dorronia.startup.SplashActivity;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import wucserver.WucServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in and points pref db_url at it, as the app is run here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WucServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = WucServer.start();
        app = RuntimeEnvironment.getApplication();
        pointAtServer();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    /** The device's position: a fix in Tel Aviv. */
    protected static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.08);
        fix.setLongitude(34.78);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points pref db_url at the server stand-in (sign-out resets it to the app's default). */
    protected void pointAtServer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("db_url", server.baseUrl()).commit();
    }

    /** Runs the main looper, the device reporting its position, until the condition holds, failing after ten seconds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; server saw " + server.actions(), System.currentTimeMillis() < end);
            shadowOf(locationManager()).simulateLocation(fix());
            idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another one and returns the intent. */
    protected Intent waitForStarted(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs a new user in with a saved session, as a previous run of the app would have left it. */
    protected WucServer.User savedSession(String email) {
        WucServer.User user = server.addUser(email, "secret1");
        int did = server.addDevice(user);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cookie_token", server.signIn(user, did)).putInt("ng_device_id", did)
                .putString("username", email).commit();
        return user;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from the launcher with the saved session and opens the main screen it sends; the splash ends as Android ends it. */
    protected ActivityController<TabsActivity> startTabs() throws InterruptedException {
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, waitForStarted(splash.get())).setup();
        splash.pause().stop().destroy();
        return tabs;
    }

    /** Delivers a GCM message as Google Play services does: a started intent with the data as extras. */
    protected void push(String... keyValues) {
        Intent intent = new Intent(app, WUSGcmListenerService.class).putExtra("from", "sender");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(WUSGcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** Waits for the dialog the activity shows under the tag. */
    protected Dialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    /** The message the activity's dialog under the tag was given, or null without one. */
    protected static String message(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getArguments().getString("message");
    }

    /** Taps the dialog's button and runs what it posts. */
    protected static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Signs out with the drawer's item. */
    protected static void signOutFromDrawer(TabsActivity tabs) {
        ((NavigationView) tabs.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

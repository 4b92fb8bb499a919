package com.dorronia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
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
            shadowOf(Looper.getMainLooper()).idle();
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
}

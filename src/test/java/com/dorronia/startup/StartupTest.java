/*
 * Robolectric tests that drive the app from SplashActivity through CodeCredsActivity to
 * TabsActivity, checking each hop by the intent the current activity started. Sign-in is tried by
 * password and through the Google, Facebook and Twitter buttons, whose provider screens are
 * answered with hand-made result intents. The test server from AppTestBase holds the users and
 * devices, and its log holds one parameter map per request with the action under "ACTION".
 * Assertions read that log through lastRequest and also check the default SharedPreferences and
 * app files the app writes.
 */
package com.dorronia.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorronia.AppTestBase;
import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;
import com.dorronia.support.InfoActivity;
import com.dorronia.support.ScreenConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.Map;

import wucserver.WucServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the app and signing in.
 */
public class StartupTest extends AppTestBase {

    @Test
    public void launchWithoutSessionOpensSignIn() throws Exception {
        Intent start = new Intent(app, SplashActivity.class).putExtra("notif_type", 5);
        SplashActivity splash = launch(SplashActivity.class, start);
        Intent next = waitForStarted(splash);
        assertEquals(CodeCredsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("notif_type", -1));
        CodeCredsActivity signIn = launch(CodeCredsActivity.class, next);
        assertEquals(true, signIn.findViewById(R.id.email_field).isShown());

        // the views the screen looks through for its buttons: each once, an empty group too
        LinearLayout group = new LinearLayout(signIn);
        LinearLayout empty = new LinearLayout(signIn);
        Button button = new Button(signIn);
        group.addView(empty);
        group.addView(button);
        // The expected order is the group first, then its children in the order they were added;
        // the empty group still appears once.
        assertEquals(List.of(group, empty, button), signIn.getAllViews(group));
    }

    /** The sign-in screen as the launcher opens it without a session. */
    private CodeCredsActivity openSignIn() throws Exception {
        // Starting the splash screen with no session always leads to the sign-in screen, as the
        // first test asserts.
        SplashActivity splash = launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        return launch(CodeCredsActivity.class, waitForStarted(splash));
    }

    /**
     * Only fills the fields and clicks, without waiting, so callers idle or wait for the outcome
     * themselves.
     */
    private void signInWith(CodeCredsActivity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.email_field)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_field)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
    }

    /** The parameters of the last request with the action. */
    private Map<String, String> lastRequest(String action) {
        // The loop keeps overwriting found, so the last matching entry wins; the result is null
        // when the action was never requested.
        Map<String, String> found = null;
        for (Map<String, String> p : server.log) {
            if (action.equals(p.get("ACTION"))) {
                found = p;
            }
        }
        return found;
    }

    @Test
    public void badInputIsRefusedBeforeTheServer() throws Exception {
        CodeCredsActivity signIn = openSignIn();
        // An empty email is caught on the field itself, as an error on the EditText rather than a
        // dialog.
        signInWith(signIn, "", "secret1");
        assertEquals(signIn.getString(R.string.error_field_required),
                ((EditText) signIn.findViewById(R.id.email_field)).getError().toString());
        // The email is valid but "12345" is rejected as a password, and that error comes up in the
        // AlertDialogFragment.
        signInWith(signIn, "bob@example.com", "12345");
        idle();
        assertEquals(signIn.getString(R.string.error_invalid_password), message(signIn, "AlertDialogFragment"));
        // An empty log proves that neither refused attempt sent a request.
        assertEquals(0, server.log.size());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        server.addUser("bob@example.com", "secret1");
        CodeCredsActivity signIn = openSignIn();
        signInWith(signIn, "bob@example.com", "secret2");
        String wrong = signIn.getString(R.string.ERROR_TYPE_SIGNIN_WRONG_PASSWORD);
        // The message must be the app's string for the server's wrong-password error, not a local
        // validation error.
        waitFor(() -> wrong.equals(message(signIn, "AlertDialogFragment")));
        // No activity started means the user stays on the sign-in screen.
        assertEquals(null, shadowOf(signIn).getNextStartedActivity());
    }

    /** Signs in through the sign-in service behind the button, which answers with the result; then signs out. */
    private void signInThrough(int button, Intent result) throws Exception {
        CodeCredsActivity signIn = openSignIn();
        signIn.findViewById(button).performClick();
        // Hands the provider screen the button started the given result, as if it returned
        // RESULT_OK.
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertEquals(TabsActivity.class.getName(), waitForStarted(signIn).getComponent().getClassName());
        // Signs out so a later call in the same test begins again without a session.
        signIn.clearAllSession();
        pointAtServer();
    }

    @Test
    public void googleSignsUpANewUserThenSignsIn() throws Exception {
        // The Google stub takes the account from the "email" and "id_token" extras.
        Intent account = new Intent().putExtra("email", "gail@example.com").putExtra("id_token", "g1");
        signInThrough(R.id.google_sign_in_button, account);
        // An unknown email is first signed up, with the provider as O_AUTH_TYPE, and no separate
        // sign-in request follows.
        assertEquals("google", lastRequest("signup_by_o_auth").get("O_AUTH_TYPE"));
        assertEquals("google", server.users.get("gail@example.com").oAuthType);
        assertEquals(null, lastRequest("signin_by_o_auth"));

        // The user now exists, so the second pass signs in by o-auth with the email as LOGIN_NAME.
        signInThrough(R.id.google_sign_in_button, account);
        assertEquals("gail@example.com", lastRequest("signin_by_o_auth").get("LOGIN_NAME"));
    }

    @Test
    public void signInWithAnotherUsersDeviceRetriesWithoutIt() throws Exception {
        int othersDevice = server.addDevice(server.addUser("ann@example.com", "secret1"));
        // Stores another user's device id as if this install had been used by ann before.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ng_device_id", othersDevice).commit();
        server.addUser("gail@example.com", null).oAuthType = "google";
        signInThrough(R.id.google_sign_in_button, new Intent().putExtra("email", "gail@example.com"));
        // The last sign-in request and device registration carry no DID, so the stored id of the
        // other user's device is not kept.
        assertEquals(null, lastRequest("signin_by_o_auth").get("DID"));
        assertEquals(null, lastRequest("set_device").get("DID"));
    }

    @Test
    public void facebookAndTwitterSignInWithTheirType() throws Exception {
        // The Facebook stub needs "access_token" to count the result as success; the server keys
        // this user by "user_id".
        signInThrough(R.id.facebook_sign_in_button, new Intent().putExtra("access_token", "fb1").putExtra("user_id", "4711"));
        assertEquals("facebook", server.users.get("4711").oAuthType);

        signInThrough(R.id.twitter_sign_in_button, new Intent().putExtra("token", "tw1").putExtra("secret", "s")
                .putExtra("user_id", 42L).putExtra("screen_name", "tess"));
        // The Twitter user is keyed by screen name, not by the numeric user id.
        assertEquals("twitter", server.users.get("tess").oAuthType);
    }

    @Test
    public void goodPasswordSignsInAndSetsUpTheSession() throws Exception {
        server.addUser("bob@example.com", "secret1").companyName = "Acme";
        CodeCredsActivity signIn = openSignIn();
        signInWith(signIn, "bob@example.com", "secret1");
        Intent tabs = waitForStarted(signIn);
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        // The password goes to the server as typed.
        assertEquals("secret1", lastRequest("signin").get("LOGIN_PASS"));
        ScreenConfig config = tabs.getParcelableExtra("wus_config");
        assertEquals("start_cast_screen", config.getLandingPage());
        // The screen config is both passed to TabsActivity and written to a file.
        assertTrue(new File(app.getFilesDir(), "wus_config").exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getString("cookie_token", "").isEmpty());
        // -1 stands for no stored device; the id must name a device the server registered.
        int did = prefs.getInt("ng_device_id", -1);
        WucServer.Device device = server.devices.get(did);
        assertNotNull(device);
        assertEquals(prefs.getString("registration_id", ""), device.regId);
        assertFalse(device.regId.isEmpty());
        assertEquals("32.08", device.location.get("LAT"));
        assertEquals("Acme", prefs.getString("ent_name", ""));
        // containsAll checks only that each action was sent, not their order or count.
        assertTrue(server.actions().containsAll(List.of("get_user_service_status", "set_device", "init",
                "get_user_details", "get_prefs", "get_user_ux_actions")));

        // the next start, with the session, finds everything up to date: nothing is fetched again
        server.log.clear();
        SplashActivity splash = launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        assertEquals(TabsActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
        // Equality here checks the exact order and that nothing else was requested.
        assertEquals(List.of("get_user_service_status", "set_device", "init"), server.actions());
    }

    @Test
    public void signInGoesOnAfterLeavingDuringTheLocationFix() throws Exception {
        server.addUser("bob@example.com", "secret1");
        SplashActivity splash = launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        // The controller is kept so the screen can later be paused and resumed mid sign-in.
        ActivityController<CodeCredsActivity> screen = Robolectric.buildActivity(CodeCredsActivity.class, waitForStarted(splash)).setup();
        signInWith(screen.get(), "bob@example.com", "secret1");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Polls up to 1000 times with 10 ms sleeps until the app registers a location listener,
        // that is, until sign-in is waiting on a fix.
        for (int i = 0; i < 1000 && shadowOf(manager).getLocationUpdateListeners().isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Leaving and returning while the fix is pending must not stop the sign-in.
        screen.pause().resume();
        assertEquals(TabsActivity.class.getName(), waitForStarted(screen.get()).getComponent().getClassName());
    }

    @Test
    public void termsLinkOpensInfo() throws Exception {
        CodeCredsActivity signIn = openSignIn();
        TextView terms = signIn.findViewById(R.id.terms_text);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        // Clicks the first link in the terms text as a user tapping it would.
        links[0].onClick(terms);
        Intent info = shadowOf(signIn).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity screen = launch(InfoActivity.class, info);
        WebView web = screen.findViewById(R.id.info_web_view);
        // The info screen loads exactly the URL it was given in "info_url".
        assertEquals(info.getStringExtra("info_url"), shadowOf(web).getLastLoadedUrl());
        assertTrue(info.getStringExtra("info_url").endsWith("tos.html"));
    }
}

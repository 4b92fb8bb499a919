/*
 * Drives the app through its first screens as a user would and prints each screen's visible text
 * to standard output instead of asserting anything. A user is registered at the test server and
 * SplashActivity is launched. The Intent it starts is launched as the sign-in screen. After the
 * fields are filled and sign-in is tapped, the next started Intent opens TabsActivity. The two
 * print methods walk each window's view tree depth first.
 */
package com.dorronia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorronia.modules.TabsActivity;
import com.dorronia.pro.R;
import com.dorronia.startup.CodeCredsActivity;
import com.dorronia.startup.SplashActivity;

import org.junit.Test;

/**
 * Starts the app as Android does, from SplashActivity, against the server stand-in, and prints what
 * its screens show: the sign-in screen, then the main screen after signing in as a new user.
 * Run with: mvn -q test -Dtest=RunApp
 */
public class RunApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The account must exist before sign-in is tapped, since the same email and password are
        // typed into the fields below.
        server.addUser("demo@example.com", "demo123");
        SplashActivity splash = launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        Intent next = waitForStarted(splash);
        CodeCredsActivity signIn = launch(CodeCredsActivity.class, next);
        print(signIn);

        ((TextView) signIn.findViewById(R.id.email_field)).setText("demo@example.com");
        ((TextView) signIn.findViewById(R.id.password_field)).setText("demo123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        next = waitForStarted(signIn);
        print(launch(TabsActivity.class, next));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips a
        // hidden view together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so unfilled fields print their prompts; a
            // view with neither text nor hint prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

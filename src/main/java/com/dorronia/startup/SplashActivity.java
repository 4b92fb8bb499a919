package com.dorronia.startup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dorronia.pro.R;
import com.dorronia.support.SessionStore;

/**
 * Launcher screen. With a saved session (pref "cookie_token") it sets the session up and opens
 * TabsActivity; without one it opens the sign-in screen CodeCredsActivity. Deep link and
 * notification extras are passed on either way.
 */
public class SplashActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressOverlay  = findViewById(R.id.progress_overlay);
        cookieToken      = prefs.getString("cookie_token", "");

        if (!cookieToken.isEmpty()) {
            SessionStore.getInstance().cookieToken = cookieToken;
            // the saved device is used again
            hasDid       = deviceId != -1;
            setProgressVisible(true);
            proceedAfterAuth();
        } else {
            Intent intent = new Intent(this, CodeCredsActivity.class);

            if (extras != null) {
                intent.putExtras(extras);
            }

            launchIntent(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected int getPaddedLayoutId() {
        return -1;
    }
}

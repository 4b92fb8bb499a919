package com.dorronia.gcm;

import android.app.Service;
import android.content.Intent;

import com.dorronia.modules.TabsActivity;
import com.dorronia.startup.SplashActivity;
import com.dorronia.support.DorroNiaApp;

public class AppStateHelper {
    /**
     * Tracking state 1002 routes through the splash screen, and any other state opens the tabs
     * directly. The application must be a DorroNiaApp for the cast to succeed.
     */
    public Intent createLaunchIntent(Service service) {
        Intent intent;
        DorroNiaApp application = (DorroNiaApp) service.getApplication();
        if (application.getTrackingState() == 1002) {
            intent = new Intent(service, SplashActivity.class);
        } else {
            intent = new Intent(service, TabsActivity.class);
        }
        return intent;
    }

    // 1000: foreground, 1001: background
    public int getAppState(Service service) {
        return ((DorroNiaApp) service.getApplication()).getTrackingState();
    }
}

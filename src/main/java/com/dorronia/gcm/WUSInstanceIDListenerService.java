/*
 * On token refresh, fetches a new token and reports it to the server.
 */
package com.dorronia.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class WUSInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        new RegistrationManager(this).register();
    }
}

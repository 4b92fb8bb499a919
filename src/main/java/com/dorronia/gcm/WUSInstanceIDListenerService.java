package com.dorronia.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class WUSInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        RegistrationManager manager = new RegistrationManager(this);
        manager.register();
    }
}

package com.dorronia.gcm;

import android.content.Context;
import android.os.Bundle;

import com.dorronia.support.ApiClient;

/**
 * Handles data messages (push type 7), which tell that the user's data at the server changed: the
 * preferences are fetched anew and saved. Runs on the calling thread.
 */
public class DataMessageProcessor implements WUSGcmListenerService.CommandHandler {

    @Override
    public void handleCommand(Context context, Bundle data) {
        new ApiClient(context, false).fetchPreferences();
    }
}

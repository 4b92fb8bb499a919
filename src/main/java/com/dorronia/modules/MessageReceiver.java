package com.dorronia.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    private MessageListener listener;

    /**
     * listener may be null, in which case every message is dropped.
     */
    public MessageReceiver(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dispatches on the int extra "loc_msg". A missing extra gives -1 and, like any code other
        // than 0, 1, 5, 9 and 10, is ignored. A request from a subscribed location (1) is a
        // broadcast request like 0.
        switch (intent.getIntExtra("loc_msg",-1)) {
            case 1:
            case 0:
                String location = intent.getStringExtra("location");
                if (listener!=null)
                    listener.onBroadcastRequest(location);

                break;

            case 5:
                String message = intent.getStringExtra("message");
                if (listener!=null)
                    listener.onMessage(message);

                break;

            case 10:
                // Code 10 takes the join dialog's message from the "message" extra. A missing
                // "server_did" gives -1.
                String joinMessage = intent.getStringExtra("message");
                String session_id = intent.getStringExtra("session_id");
                int server_did = intent.getIntExtra("server_did", -1);

                if (listener!=null)
                    listener.onSession(joinMessage, session_id, server_did);

                break;

            case 9:
                String confirmation_message = intent.getStringExtra("message");
                String pairing_string = intent.getStringExtra("pairing_string");

                if (listener!=null)
                    listener.onPairing(confirmation_message, pairing_string);

                break;

            default: break;
        }
    }

    public interface MessageListener {
        void onBroadcastRequest(String message);
        void onMessage(String message);
        void onSession(String message, String session_id, int server_did);
        void onPairing(String confirmation_message, String pairing_string);
    }

}

// Stand-in for OpenTok's com.opentok.android.SubscriberKit: receives one Stream of an in-process
// Session once Session.subscribe is called; its view is a plain View and its video listener hears
// when the stream's video arrives, is turned off or on again.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Context context;
    private final Stream stream;
    VideoListener videoListener;
    private View view;

    SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** The stand-in carries no audio and draws no video, so these two keep nothing. */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }

    public void setStyle(String key, String value) {
    }

    public View getView() {
        if (view == null) {
            view = new View(context);
        }
        return view;
    }

    public Stream getStream() {
        return stream;
    }
}

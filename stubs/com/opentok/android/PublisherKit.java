// Stand-in for OpenTok's com.opentok.android.PublisherKit: what a client publishes into an
// in-process Session. Its view is a plain View; a custom capturer is started while it previews or
// publishes and destroyed with it. Turning video on or off while published tells the subscribers.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    final BaseVideoCapturer capturer;
    final boolean videoTrack;
    PublisherListener publisherListener;
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    private View view;
    Stream stream;

    PublisherKit(Context context, BaseVideoCapturer capturer, boolean videoTrack) {
        this.context = context;
        this.capturer = capturer;
        this.videoTrack = videoTrack;
        if (capturer != null) {
            capturer.init();
        }
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
        if (stream != null && stream.hasVideo != (videoTrack && publishVideo)) {
            stream.hasVideo = videoTrack && publishVideo;
            Session.videoChanged(stream);
        }
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    /** The stand-in carries no audio: whether it would is only kept. */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /** The stand-in draws no video, so these two keep nothing. */
    public void setAudioFallbackEnabled(boolean enabled) {
    }

    public void setStyle(String key, String value) {
    }

    public View getView() {
        if (view == null) {
            view = new View(context);
        }
        return view;
    }

    /** The video's width and height: the custom capturer's, or else the camera's default 640x480. */
    int[] videoSize() {
        if (capturer != null) {
            BaseVideoCapturer.CaptureSettings settings = capturer.getCaptureSettings();
            return new int[] {settings.width, settings.height};
        }
        return new int[] {640, 480};
    }

    /** Starts the custom capturer, if there is one and it is not capturing yet. */
    void startCapturer() {
        if (capturer != null && !capturer.isCaptureStarted()) {
            capturer.startCapture();
        }
    }

    /** Releases the publisher and its capturer. */
    public void destroy() {
        if (capturer != null) {
            capturer.stopCapture();
            capturer.destroy();
        }
    }
}

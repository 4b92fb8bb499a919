// Stand-in for OpenTok's com.opentok.android.Publisher: a camera PublisherKit built by a Builder
// (resolution, frame rate, custom capturer, video track), with a front/back camera to cycle and a
// preview that starts the capturer.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution { HIGH }

    public enum CameraCaptureFrameRate { FPS_30 }

    public static class Builder {
        private final Context context;
        private CameraCaptureResolution resolution;
        private CameraCaptureFrameRate frameRate;
        private BaseVideoCapturer capturer;
        private boolean videoTrack = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }

    private final CameraCaptureResolution resolution;
    private final CameraCaptureFrameRate frameRate;
    private boolean frontCamera = true;

    private Publisher(Builder builder) {
        super(builder.context, builder.capturer, builder.videoTrack);
        resolution = builder.resolution;
        frameRate = builder.frameRate;
    }

    /** Switches between the front and the back camera. */
    public void cycleCamera() {
        frontCamera = !frontCamera;
    }

    /** A camera at HIGH resolution sends 1280x720. */
    @Override
    int[] videoSize() {
        return (capturer == null && resolution == CameraCaptureResolution.HIGH) ? new int[] {1280, 720} : super.videoSize();
    }

    public void startPreview() {
        startCapturer();
    }
}

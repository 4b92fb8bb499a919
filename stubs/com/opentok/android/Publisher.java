// Stand-in for OpenTok's com.opentok.android.Publisher: a camera PublisherKit built by a Builder
// (resolution, custom capturer, video track), with a preview that starts the capturer.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution { HIGH }

    public enum CameraCaptureFrameRate { FPS_30 }

    public static class Builder {
        private final Context context;
        private CameraCaptureResolution resolution;
        private BaseVideoCapturer capturer;
        private boolean videoTrack = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        /** The stand-in's own camera makes no frames, so it keeps no frame rate. */
        public Builder frameRate(CameraCaptureFrameRate frameRate) {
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

    private Publisher(Builder builder) {
        super(builder.context, builder.capturer, builder.videoTrack);
        resolution = builder.resolution;
    }

    /** Both cameras send the same size, so the stand-in keeps no current camera. */
    public void cycleCamera() {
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

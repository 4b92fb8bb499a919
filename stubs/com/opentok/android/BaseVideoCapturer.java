// Stand-in for OpenTok's com.opentok.android.BaseVideoCapturer: the base of a custom video source
// for a Publisher. The publisher starts and stops it; of the frames handed to provideByteArrayFrame
// it keeps a count and the last one's width, as what the publisher sends.
package com.opentok.android;

public abstract class BaseVideoCapturer {

    /** The capture format a capturer reports to its publisher. */
    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
    }

    private int lastFrameWidth;
    private int frameCount;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Hands one captured frame to the publisher.
     */
    public synchronized void provideByteArrayFrame(byte[] data, int format, int width, int height,
                                                   int rotation, boolean mirrorX) {
        lastFrameWidth = width;
        frameCount++;
    }

    public synchronized int getLastFrameWidth() {
        return lastFrameWidth;
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }
}

// Stand-in for OpenTok's com.opentok.android.BaseVideoCapturer: the base of a custom video source
// for a Publisher. The publisher starts and stops it; frames handed to provideByteArrayFrame are
// kept (the last one, its size and a count) as what the publisher sends.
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

    private byte[] lastFrame;
    private int lastFrameWidth;
    private int lastFrameHeight;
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
        lastFrame = data;
        lastFrameWidth = width;
        lastFrameHeight = height;
        frameCount++;
    }

    public synchronized byte[] getLastFrame() {
        return lastFrame;
    }

    public synchronized int getLastFrameWidth() {
        return lastFrameWidth;
    }

    public synchronized int getLastFrameHeight() {
        return lastFrameHeight;
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }
}

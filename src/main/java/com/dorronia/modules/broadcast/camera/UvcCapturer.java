/*
 * Copies each camera frame into a private array under frameLock and stamps it with the wall-clock
 * time. A polling thread checks that stamp every 10 ms and hands only new frames to deliverFrame.
 * deliverFrame passes them to OpenTok while capture is started. The preview size that
 * CameraController reports sets the width and height used for sent frames and for capture
 * settings.
 */
package com.dorronia.modules.broadcast.camera;

import com.opentok.android.BaseVideoCapturer;
import com.serenegiant.usb.IFrameCallback;
import com.dorronia.support.LogUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Feeds video frames received from a UVC camera to the OpenTok API.
 */
public class UvcCapturer extends BaseVideoCapturer implements CameraController.PreviewSizeListener {
    /**
     * capturing answers isCaptureStarted, while delivering gates sending and is changed under
     * sendLock, so a send already in progress finishes before a stop takes effect.
     */
    private boolean capturing = false;
    private boolean delivering = false;
    /**
     * Both stay -1 until onPreviewSizeSelected runs; settings and sent frames use whatever values
     * are set at that moment.
     */
    private int width = -1;
    private int height = -1;
    private int frameRate = 30;
    private long firstFrameTime = 0;
    private long lastSendTime = 0;
    private ReentrantLock sendLock = new ReentrantLock();
    private ReentrantLock frameLock = new ReentrantLock();
    private byte[] latestFrame = null;
    private long latestFrameTime = 0;

    private final IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            frameLock.lock();
            // A fresh array for each frame means the reference the poller took keeps its contents
            // when the next frame arrives.
            latestFrame = new byte[frame.remaining()];
            frame.get(latestFrame);
            latestFrameTime = System.currentTimeMillis();
            frameLock.unlock();
        }
    };

    private class FramePoller implements Runnable {
        private long lastFrameSeen = 0;
        private boolean stopRequested = false;

        public FramePoller() {

        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            while(!stopRequested) {
                byte[] frameBuffer = null;

                // check if a frame has occurred
                frameLock.lock();
                // lastFrameSeen and latestFrameTime both start at 0, so nothing is sent before the
                // first frame. Frames overwritten between two polls are dropped, and only the
                // newest is sent.
                if(lastFrameSeen != latestFrameTime) {
                    lastFrameSeen = latestFrameTime;
                    frameBuffer = latestFrame;
                }
                frameLock.unlock();

                // send the frame
                deliverFrame(frameBuffer);

                // throttle the thread
                try {
                    Thread.sleep(10);
                } catch(InterruptedException ie) {
                    // The interrupt from destroy lands here and ends the loop.
                    requestStop();
                    LogUtils.logException(ie);
                }
            }
        }
    }

    private FramePoller poller = new FramePoller();
    private Thread pollThread = new Thread(poller);

    public void startPolling() {
        // A Thread can start only once, so a second call throws IllegalThreadStateException.
        pollThread.start();
    }

    @Override
    public void onPreviewSizeSelected(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void deliverFrame(byte[] frame) {
        // A null frame means no new frame was seen, and nothing is sent.
        if(frame != null) {
            sendLock.lock();
            if(frame != null) {
                if (delivering) {
                    provideByteArrayFrame(frame, 1, width, height, 0, false);
                }

                lastSendTime = System.currentTimeMillis();
            }
            sendLock.unlock();
        }
    }

    public IFrameCallback getFrameCallback() {
        return frameCallback;
    }

    ///////////////////////////////////
    // Required Override Methods
    ///////////////////////////////////

    @Override
    public void init() {

    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        CaptureSettings settings = new CaptureSettings();
        settings.fps = frameRate;
        settings.width = width;
        settings.height = height;
        settings.format = 1;
        settings.expectedDelay = 0;

        return settings;
    }


    @Override
    public int startCapture() {
        int result;

        // Returns -1 when capture is already started and 0 otherwise.
        if(capturing) {
            result = -1;
        } else {
            sendLock.lock();
            delivering = true;
            sendLock.unlock();
            capturing = true;
            result = 0;
        }

        return result;
    }

    @Override
    public int stopCapture() {
        sendLock.lock();
        delivering = false;
        sendLock.unlock();
        capturing = false;
        return 0;
    }

    @Override
    public void destroy() {
        // The interrupt wakes a sleeping poller at once instead of waiting out its 10 ms sleep.
        poller.requestStop();
        pollThread.interrupt();
        stopCapture();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}

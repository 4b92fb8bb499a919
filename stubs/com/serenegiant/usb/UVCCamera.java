// Stand-in for serenegiant's com.serenegiant.usb.UVCCamera: a UVC camera on an opened
// USBMonitor.UsbControlBlock. It offers a fixed set of preview sizes per frame format, and while
// previewing it makes plain YUV420SP frames of the chosen size (a ByteBuffer of width * height * 3 / 2
// bytes) on a background thread at 30 frames a second, handing them to the IFrameCallback.
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static final int FRAME_RATE = 30;
    /** The sizes the camera offers, by frame format. */
    private static final String[] YUYV_SIZES = {"640x480", "320x240"};
    private static final String[] MJPEG_SIZES = {"1280x720", "640x480", "320x240"};

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int previewWidth;
    private int previewHeight;
    private volatile IFrameCallback frameCallback;
    private Thread previewThread;
    private volatile boolean previewing;

    /** Opens the camera on an opened USB device. */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.getConnection() == null) {
            throw new IllegalStateException("USB device is not open");
        }
        this.ctrlBlock = ctrlBlock;
    }

    /** The supported sizes as JSON: {"formats":[{"type":format,"size":["WxH",...]},...]}. */
    public String getSupportedSize() {
        try {
            return new JSONObject().put("formats", new JSONArray()
                    .put(new JSONObject().put("type", FRAME_FORMAT_MJPEG)
                            .put("size", new JSONArray(Arrays.asList(MJPEG_SIZES))))
                    .put(new JSONObject().put("type", FRAME_FORMAT_YUYV)
                            .put("size", new JSONArray(Arrays.asList(YUYV_SIZES))))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalArgumentException when the camera does not offer the size in that format
     */
    public void setPreviewSize(int width, int height, int frameFormat) {
        String[] sizes = (frameFormat == FRAME_FORMAT_MJPEG) ? MJPEG_SIZES
                : (frameFormat == FRAME_FORMAT_YUYV) ? YUYV_SIZES : new String[0];
        if (!Arrays.asList(sizes).contains(width + "x" + height)) {
            throw new IllegalArgumentException("Unsupported preview size " + width + "x" + height
                    + " in frame format " + frameFormat);
        }
        previewWidth = width;
        previewHeight = height;
    }

    /** The stand-in draws no preview: its frames go to the frame callback only. */
    public void setPreviewDisplay(Surface surface) {
    }

    /** Sets the callback for each frame; frames come in YUV420SP, the pixel format the app asks for. */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    /** Starts making frames of the preview size. */
    public synchronized void startPreview() {
        if (ctrlBlock == null || previewing) {
            return;
        }
        previewing = true;
        final int width = previewWidth;
        final int height = previewHeight;
        previewThread = new Thread(() -> {
            int frameNumber = 0;
            while (previewing) {
                IFrameCallback callback = frameCallback;
                if (callback != null) {
                    callback.onFrame(makeFrame(width, height, frameNumber++));
                }
                try {
                    Thread.sleep(1000 / FRAME_RATE);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVCCamera preview");
        previewThread.start();
    }

    public synchronized void stopPreview() {
        previewing = false;
        if (previewThread != null) {
            previewThread.interrupt();
            if (Thread.currentThread() != previewThread) {
                try {
                    previewThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            previewThread = null;
        }
    }

    /** Stops the preview and lets go of the device. */
    public void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public void destroy() {
        close();
        frameCallback = null;
    }

    /** A plain frame: every pixel of the same grey, brighter with each frame number. */
    private static ByteBuffer makeFrame(int width, int height, int frameNumber) {
        int pixels = width * height;
        // a luma plane, then interleaved chroma for each 2x2 block, neutral at 128
        byte[] frame = new byte[pixels * 3 / 2];
        Arrays.fill(frame, 0, pixels, (byte) (frameNumber & 0xff));
        Arrays.fill(frame, pixels, frame.length, (byte) 128);
        return ByteBuffer.wrap(frame);
    }
}

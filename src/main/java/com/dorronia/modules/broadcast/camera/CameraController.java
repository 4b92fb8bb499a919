package com.dorronia.modules.broadcast.camera;

import android.hardware.usb.UsbDevice;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.dorronia.support.LogUtils;

/**
 * This class controls the lifecycle of the UVC device, feeding frames via
 * a supplied callback when the preview is started, and cleaning up everything
 * in the reverse manner when the device is stopped or disconnected.
 */
public class CameraController {
    private final Object cameraLock = new Object();
    private UVCCamera camera;
    // does the controller have the necessary parts to
    // display video frames?
    private boolean cameraReady;
    private boolean previewing;
    private PreviewSizeListener sizeListener;
    private Surface previewSurface;
    private IFrameCallback frameCallback;
    // the worker of the latest open; destroy clears it
    private volatile Thread opener;
    private final SurfaceHolder.Callback surfaceCallback;

    public interface PreviewSizeListener {
        public void onPreviewSizeSelected(int width, int height);
    }

    /**
     * Creates a controller that reports the preview size picked for the camera.
     *
     * @param listener receives preview size changes for the camera.
     */
    public CameraController(PreviewSizeListener listener) {
        this.sizeListener = listener;

        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface may arrive before or after the worker has set up the camera; the
                // preview starts once both are there.
                previewSurface = holder.getSurface();
                startPreviewOnSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
    }

    /**
     * Open and start enabling use of the chosen USB device via asynchronous threading.
     *
     * @param device unused
     * @param ctrlBlock unused; the chosen control block of the USBMonitor is opened instead
     * @param preview unused
     * @param frameCallback the frame callback to use for received image data
     * @return true if a control block was chosen and the camera is being opened
     */
    private boolean openCameraAsync(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock,
                                    final boolean preview, final IFrameCallback frameCallback) {
        boolean result = false;
        // The device and ctrlBlock arguments are ignored. With no chosen control block nothing is
        // touched and false is returned.
        final USBMonitor.UsbControlBlock chosen = USBMonitor.getChosenUsbControlBlock();
        this.frameCallback = frameCallback;

        if(chosen != null) {
            // destroy the old camera, if it exists
            synchronized(cameraLock) {
                if(camera != null) {
                    camera.destroy();
                }

                previewing = false;
                cameraReady = false;
            }

            // The worker holds cameraLock for the whole setup, including the 150 ms sleep, so
            // closeCamera and destroy block until it finishes. A worker overtaken by a later open
            // or by destroy opens nothing.
            opener = new Thread(new Runnable() {
                @Override
                public void run() {
                    // setup the camera we'll be using to capture the video
                    synchronized (cameraLock) {
                        if (opener != Thread.currentThread()) {
                            return;
                        }
                        camera = new UVCCamera();
                        try {
                            // On an open failure no size is reported and cameraReady and
                            // previewing stay false.
                            camera.open(chosen);
                        } catch (Exception e) {
                            camera.destroy();
                            camera = null;
                            LogUtils.logException(e);
                            return;
                        }

                        // pick a medium preview size, falling back to a low one
                        String jsonSizes = camera.getSupportedSize();
                        ResolutionPicker resPicker = new ResolutionPicker();
                        resPicker.loadSizesFromJson(jsonSizes);
                        // Tier 1002 is medium; the picker falls back to low sizes itself, so an
                        // empty string means neither tier matched.
                        String resStr = resPicker.getSizeForTier(1002);

                        // if the resolution string didn't get set, use 640x480.
                        int width;
                        int height;
                        if(resStr.equals("")) {
                            width = 640;
                            height = 480;
                        } else {
                            width = resPicker.parseWidth(resStr);
                            height = resPicker.parseHeight(resStr);
                        }

                        // notify the manager that a preview size has been selected
                        if(sizeListener != null) {
                            // The size is reported before setPreviewSize runs, so it is reported
                            // even if both formats are later rejected.
                            sizeListener.onPreviewSizeSelected(width, height);
                        }

                        // wait for a moment before configuring the preview
                        try {
                            // An interrupt only cuts the wait short; setup continues.
                            Thread.sleep(150);
                        } catch (InterruptedException ie) {
                        }

                        // try MJPEG first; UVCCamera throws when a format is not
                        // supported, so fall back to YUYV, and drop the camera
                        // if neither works.
                        try {
                            camera.setPreviewSize(width, height, UVCCamera.FRAME_FORMAT_MJPEG);
                        } catch (final IllegalArgumentException e) {
                            try {
                                camera.setPreviewSize(width, height, UVCCamera.FRAME_FORMAT_YUYV);
                            } catch (final IllegalArgumentException e1) {
                                camera.destroy();
                                camera = null;
                            }
                        }

                        startPreviewOnSurface();
                    }
                }
            });
            opener.start();

            result = true;
        }

        return result;
    }

    /**
     * Starts the preview once the camera is set up and the surface exists.
     */
    private void startPreviewOnSurface() {
        synchronized (cameraLock) {
            // let the UVCCamera know how to draw the video frames
            if (camera != null && previewSurface != null && !previewing) {
                cameraReady = true;
                camera.setPreviewDisplay(previewSurface);
                camera.setFrameCallback(frameCallback, 4);
                camera.startPreview();
                previewing = true;
            }
        }
    }

    /**
     * Get the callback that sets the cameras surface.
     * @return the surface holder callback
     */
    public SurfaceHolder.Callback getSurfaceCallback() {
        return surfaceCallback;
    }

    /**
     * Stops, closes and cleans up the USB camera.
     *
     * @param device unused
     * @param ctrlBlock unused
     */
    public void closeCamera(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        synchronized(cameraLock) {
            if(camera != null) {
                // Only closed, not destroyed. The field stays non-null so destroy() can still
                // destroy it later.
                camera.close();

                // make sure to release surface!
                if (previewSurface != null) {
                    // After release, a new surfaceCreated call is needed before another preview
                    // can start.
                    previewSurface.release();
                    previewSurface = null;
                }

                previewing = false;
                cameraReady = false;
            }
        }

        // The listener is only set in the constructor, so later opens through this controller
        // report no size.
        sizeListener = null;
    }

    /**
     * Enable the camera controller to start previewing frames.
     *
     * @param frameCallback the callback to use for received frames
     * @return true if a control block was chosen and the camera is being opened
     */
    public boolean startPreview(IFrameCallback frameCallback) {
        return openCameraAsync(null, null, false, frameCallback);
    }

    /**
     * Permanently disable everything related to the preview display
     */
    public void destroy() {
        synchronized(cameraLock) {
            opener = null;
            if(camera != null) {
                // Unlike closeCamera, this also clears the field, so a later destroy or open skips
                // this camera.
                camera.destroy();
                camera = null;
            }

            previewing = false;
            cameraReady = false;
        }
    }
}

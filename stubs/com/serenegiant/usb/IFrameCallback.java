// Stand-in for serenegiant's com.serenegiant.usb.IFrameCallback: receives each preview frame of a
// UVCCamera, on the camera's frame thread.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}

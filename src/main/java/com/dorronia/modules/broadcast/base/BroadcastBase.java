/*
 * Abstract USB device-connect listener that holds a session model, a view and a USBMonitor, all
 * assigned from outside by BroadcastBaseHelper's static setters.
 */
package com.dorronia.modules.broadcast.base;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.modules.broadcast.main.BroadcastModuleContract;

public abstract class BroadcastBase <T extends BroadcastModuleContract.SessionModelBase, V extends BroadcastModuleContract.SessionViewBase> implements USBMonitor.OnDeviceConnectListener {

    protected T model;
    protected V view;
    protected USBMonitor monitor;
}

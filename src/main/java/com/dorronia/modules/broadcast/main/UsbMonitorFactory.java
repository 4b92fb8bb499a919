/*
 * A Dagger factory that asks BroadcastModule for a USBMonitor on every get(), with no caching of
 * its own. It fails at once with a NullPointerException if the module's provider returns null.
 */
package com.dorronia.modules.broadcast.main;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.serenegiant.usb.USBMonitor;

/**
 * Provides the USB monitor of the session presenter from BroadcastModule.
 */
public final class UsbMonitorFactory implements Factory<USBMonitor> {
    private final BroadcastModule module;

    public UsbMonitorFactory(BroadcastModule module) {
        this.module = module;
    }

    @Override
    public USBMonitor get() {
        // Calls the module anew on each get. Whether callers share one monitor depends only on
        // provideUsbMonitor.
        return Preconditions.checkNotNullFromProvides(module.provideUsbMonitor());
    }

    public static UsbMonitorFactory create(BroadcastModule module) {
        return new UsbMonitorFactory(module);
    }
}

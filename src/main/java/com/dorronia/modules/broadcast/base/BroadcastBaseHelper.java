/*
 * Static setters that assign a BroadcastBase's monitor, model and view from outside its
 * subclasses. Sharing the package gives them direct access to the protected fields. The generic
 * bounds tie the model and view to the base's own type arguments, so a mismatched model or view
 * fails to compile rather than failing at run time.
 */
package com.dorronia.modules.broadcast.base;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.modules.broadcast.main.BroadcastModuleContract;

public final class BroadcastBaseHelper<T extends BroadcastModuleContract.SessionModelBase,
        V extends BroadcastModuleContract.SessionViewBase> {

    public static <T extends BroadcastModuleContract.SessionModelBase,
            V extends BroadcastModuleContract.SessionViewBase> void  setMonitor(BroadcastBase<T, V> base, USBMonitor monitor){
        base.monitor = monitor;
    }

    public static <T extends BroadcastModuleContract.SessionModelBase,
            V extends BroadcastModuleContract.SessionViewBase> void setModel(BroadcastBase<T, V> base, T model){
        base.model = model;
    }

    public static <T extends BroadcastModuleContract.SessionModelBase,
            V extends BroadcastModuleContract.SessionViewBase> void setView(BroadcastBase<T, V> base, V view){
        base.view = view;
    }
}

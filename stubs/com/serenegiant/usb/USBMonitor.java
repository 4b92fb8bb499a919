// Stand-in for serenegiant's com.serenegiant.usb.USBMonitor: watches USB devices through Android's
// UsbManager (attach/detach broadcasts, permission requests) and opens a permitted device as the
// chosen UsbControlBlock that a UVCCamera opens. Listener calls are posted to the main Looper.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);

        /** Whether the user granted the permission asked for by requestPermission. */
        void onPermissionResult(boolean granted);
    }

    /** An opened USB device. */
    public class UsbControlBlock {
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        private UsbControlBlock(UsbDevice device) {
            this.device = device;
            connection = usbManager.openDevice(device);
        }

        /** The open connection, or null once closed. */
        public UsbDeviceConnection getConnection() {
            return connection;
        }

        /** Closes the device and tells the monitor's listener it is disconnected. */
        public void close() {
            if (connection != null) {
                connection.close();
                connection = null;
                handler.post(() -> listener.onDisconnect(device, this));
            }
        }
    }

    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";
    private static UsbControlBlock chosenBlock;

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onDettach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                    handler.post(() -> listener.onPermissionResult(true));
                } else {
                    listener.onCancel(device);
                    listener.onPermissionResult(false);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts listening for attached and detached devices and permission answers; devices already
     * attached are reported as attached.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
        for (UsbDevice device : getDeviceList()) {
            handler.post(() -> listener.onAttach(device));
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void destroy() {
        unregister();
    }

    /** The attached USB devices. */
    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /**
     * Connects the device at once if permitted, otherwise asks the user through UsbManager; the
     * answer arrives as a broadcast to the registered monitor.
     */
    public void requestPermission(UsbDevice device) {
        if (hasPermission(device)) {
            processConnect(device);
            handler.post(() -> listener.onPermissionResult(true));
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE));
        }
    }

    /**
     * Opens a permitted device as the chosen control block, replacing the one chosen before
     * unless it is of the same device.
     */
    public void processConnect(UsbDevice device) {
        boolean createNew;
        UsbControlBlock block;
        synchronized (USBMonitor.class) {
            createNew = chosenBlock == null || chosenBlock.connection == null
                    || !chosenBlock.device.equals(device);
            if (createNew) {
                if (chosenBlock != null) {
                    chosenBlock.close();
                }
                chosenBlock = new UsbControlBlock(device);
            }
            block = chosenBlock;
        }
        handler.post(() -> listener.onConnect(device, block, createNew));
    }

    public static synchronized UsbControlBlock getChosenUsbControlBlock() {
        return chosenBlock;
    }

    /** Closes and forgets the chosen control block. */
    public static synchronized void disposeChosenUsbControlBlock() {
        if (chosenBlock != null) {
            chosenBlock.close();
            chosenBlock = null;
        }
    }
}

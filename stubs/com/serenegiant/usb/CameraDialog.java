// Stand-in for serenegiant's com.serenegiant.usb.CameraDialog: a chooser dialog listing the
// attached USB devices of the parent's USBMonitor. Choosing one asks for permission to use it
// through the monitor; cancelling tells the parent through onDialogResult(true).
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import java.util.List;

public class CameraDialog extends DialogFragment {
    private static final String TAG = CameraDialog.class.getSimpleName();

    /** The activity that shows the dialog. */
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    private int selected;

    /** Shows the chooser over an activity that is a CameraDialogParent. */
    public static void showDialog(Activity parent) {
        new CameraDialog().show(parent.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CameraDialogParent parent = (CameraDialogParent) getActivity();
        // Every attached USB device is listed here, unlike the library's CameraDialog, which lists
        // only the devices that match its device filter resource.
        final List<UsbDevice> devices = parent.getUSBMonitor().getDeviceList();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = (device.getProductName() != null) ? device.getProductName() : device.getDeviceName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Select USB camera")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parent.onDialogResult(true);
                    }
                });
        if (devices.isEmpty()) {
            builder.setMessage("No USB camera found");
        } else {
            builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected = which;
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    parent.getUSBMonitor().requestPermission(devices.get(selected));
                    parent.onDialogResult(false);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((CameraDialogParent) getActivity()).onDialogResult(true);
        super.onCancel(dialog);
    }
}

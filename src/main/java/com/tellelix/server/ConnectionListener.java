package com.tellelix.server;

import android.hardware.usb.UsbDevice;

/**
 * Receives UsbDeviceManager's device events and the state that its disconnect clears.
 */
public interface ConnectionListener {
    void onUsbDeviceAttached(UsbDevice device);

    void onUsbPermissionResult(UsbDevice device);

    boolean isUsbDeviceConnected();

    void setUsbDeviceConnected(boolean connected);

    boolean isUsbPermissionGranted();

    void setUsbPermissionGranted(boolean granted);

    UsbDevice getUsbDevice();

    void setUsbDevice(UsbDevice device);
}

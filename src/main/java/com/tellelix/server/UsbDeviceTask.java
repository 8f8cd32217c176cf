/*
 * Runnable that runs one of two actions on a UsbDeviceManager. Index 0 calls connect, and any
 * other index ends the current send.
 */
package com.tellelix.server;

import kotlin.jvm.internal.Intrinsics;

public final class UsbDeviceTask implements Runnable {
    public final int index;
    public final UsbDeviceManager manager;

    public UsbDeviceTask(UsbDeviceManager manager, int index) {
        this.index = index;
        this.manager = manager;
    }

    public final void run() {
        switch (index) {
            case 0: {
                UsbDeviceManager usbDeviceManager = manager;
                Intrinsics.checkNotNullParameter(usbDeviceManager, "this$0");
                usbDeviceManager.connect();
                return;
            }
            default: {
                UsbDeviceManager usbDeviceManager = manager;
                Intrinsics.checkNotNullParameter(usbDeviceManager, "this$0");
                // Under queueLock, sending is cleared first, and drainQueue runs only when
                // writeQueue holds items. With an empty queue, only the flag changes.
                Object object = usbDeviceManager.queueLock;
                synchronized (object) {
                    usbDeviceManager.sending = false;
                    if (!usbDeviceManager.writeQueue.isEmpty()) {
                        usbDeviceManager.drainQueue();
                    }
                }
                return;
            }
        }
    }
}

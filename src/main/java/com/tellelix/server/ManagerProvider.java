/*
 * Lazily creates the shared BluetoothConnectionManager, SettingsStore and UsbDeviceManager, and
 * keeps each in its class's static instance field. Every getter uses the same double-checked
 * pattern. An unlocked read returns an existing instance; otherwise the field is read again while
 * synchronized on this provider, and the object is built only if the field is still null.
 */
package com.tellelix.server;

import android.content.Context;
import android.content.ContextWrapper;

import kotlin.jvm.internal.Intrinsics;

/**
 * 管理器提供器
 */
public final class ManagerProvider {

    /**
     * Builds the manager from the wrapper's application context. Unlike the other two getters, the
     * argument is not null-checked first, so a null wrapper fails only when construction is
     * needed.
     */
    public final BluetoothConnectionManager getBluetoothConnectionManager(ContextWrapper wrapper) {
        BluetoothConnectionManager instance = BluetoothConnectionManager.instance;
        if (instance == null) {
            synchronized (this) {
                // Read again under the lock. If two threads both saw null above, the second one
                // finds the first one's instance and does not build another.
                instance = BluetoothConnectionManager.instance;
                if (instance == null) {
                    // The application context, not the caller's context, is passed to the shared
                    // instance.
                    Context applicationContext = wrapper.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    instance = new BluetoothConnectionManager(applicationContext);
                    BluetoothConnectionManager.instance = instance;
                }
            }
        }
        return instance;
    }

    public final SettingsStore getSettingsStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SettingsStore instance = SettingsStore.instance;
        if (instance == null) {
            synchronized (this) {
                instance = SettingsStore.instance;
                if (instance == null) {
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    instance = new SettingsStore(applicationContext);
                    SettingsStore.instance = instance;
                }
            }
        }
        return instance;
    }

    public final UsbDeviceManager getUsbDeviceManager(Context context) {
        UsbDeviceManager usbDeviceManager = UsbDeviceManager.instance;
        if (usbDeviceManager == null) {
            synchronized (this) {
                usbDeviceManager = UsbDeviceManager.instance;
                if (usbDeviceManager == null) {
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    usbDeviceManager = new UsbDeviceManager(applicationContext);
                    UsbDeviceManager.instance = usbDeviceManager;
                }
            }
        }
        return usbDeviceManager;
    }
}

package com.tellelix.server;

import android.widget.Toast;

import java.util.Timer;

import unnamed.be;
import unnamed.pq;
import unnamed.su;
import unnamed.tr0;
import unnamed.u60;

/**
 * One callback type shared by several controls, chosen by actionId: 0 toggles the timer, 1 sets
 * the minimum interval, 2 sets the maximum, and any other id switches the connection mode.
 */
public final class ActivityStateHandler implements pq {
    public final int actionId;
    public final NotificationActivity activity;

    public ActivityStateHandler(NotificationActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override // unnamed.pq
    public final Object i(Object obj) {
        switch (this.actionId) {
            case 0:
                boolean enabled = ((Boolean) obj).booleanValue();
                NotificationActivity notificationActivity = this.activity;
                su.n(notificationActivity, "this$0");
                notificationActivity.timerEnabledState.setValue(Boolean.valueOf(enabled));
                // Enabling restarts from scratch. The old timer is stopped first so two never run,
                // then the countdown is reset to initialCountdown and the timer is marked active.
                if (enabled) {
                    notificationActivity.stopTimer();
                    Integer countdown = notificationActivity.initialCountdown;
                    notificationActivity.countdownState.setValue(countdown);
                    Boolean active = Boolean.valueOf(enabled);
                    notificationActivity.timerActiveState.setValue(active);
                    notificationActivity.startTimer();
                } else {
                    // Disabling cancels and drops the timer but leaves countdownState and
                    // timerActiveState unchanged.
                    Timer timer = notificationActivity.timer;
                    if (timer != null) {
                        timer.cancel();
                    }
                    notificationActivity.timer = null;
                }
                // Settings are saved on every toggle, whether on or off.
                NotificationActivity.saveTimerSettings(notificationActivity);
                break;
            case 1:
                // New minimum; raise the maximum if it falls below it
                int minValue = ((Integer) obj).intValue();
                NotificationActivity notificationActivity2 = this.activity;
                su.n(notificationActivity2, "this$0");
                Integer boxedMin = Integer.valueOf(minValue);
                notificationActivity2.minIntervalState.setValue(boxedMin);
                u60 maxState = notificationActivity2.maxIntervalState;
                // Keeps min <= max. Example: max is 30 and the new min is 45, so max also becomes
                // 45.
                if (minValue > ((Number) maxState.getValue()).intValue()) {
                    maxState.setValue(boxedMin);
                }
                NotificationActivity.saveTimerSettings(notificationActivity2);
                break;
            case 2:
                // New maximum; lower the minimum if it exceeds it
                int maxValue = ((Integer) obj).intValue();
                NotificationActivity notificationActivity3 = this.activity;
                su.n(notificationActivity3, "this$0");
                Integer boxedMax = Integer.valueOf(maxValue);
                notificationActivity3.maxIntervalState.setValue(boxedMax);
                u60 minState = notificationActivity3.minIntervalState;
                // Example: min is 20 and the new max is 10, so min also becomes 10.
                if (maxValue < ((Number) minState.getValue()).intValue()) {
                    minState.setValue(boxedMax);
                }
                NotificationActivity.saveTimerSettings(notificationActivity3);
                break;
            default:
                // Switch between Bluetooth and USB connection modes
                ConnectionType newMode = (ConnectionType) obj;
                NotificationActivity notificationActivity4 = this.activity;
                su.n(notificationActivity4, "this$0");
                su.n(newMode, "newMode");
                // The previous mode is read before being overwritten, because the branches below
                // tear down based on it.
                ConnectionType previousMode = notificationActivity4.connectionMode;
                notificationActivity4.connectionMode = newMode;
                int ordinal = newMode.ordinal();
                ConnectionType bluetooth = ConnectionType.BLUETOOTH;
                // Ordinal 0 takes the Bluetooth path and ordinal 1 the USB path. Any other ordinal
                // throws, so a new ConnectionType constant needs a branch here.
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        throw new be();
                    }
                    // Leaving Bluetooth disconnects it and releases the USB manager before USB
                    // mode starts again.
                    if (previousMode == bluetooth) {
                        BluetoothConnectionManager bluetoothConnectionManager = notificationActivity4.bluetoothConnectionManager;
                        if (bluetoothConnectionManager == null) {
                            su.p0("bluetoothConnectionManager");
                            throw null;
                        }
                        bluetoothConnectionManager.disconnect();
                        UsbDeviceManager usbDeviceManager = notificationActivity4.usbDeviceManager;
                        if (usbDeviceManager == null) {
                            su.p0("usbDeviceManager");
                            throw null;
                        }
                        usbDeviceManager.release();
                        notificationActivity4.startUsbMode();
                    } else {
                        notificationActivity4.startUsbMode();
                    }
                } else if (previousMode == ConnectionType.USB) {
                    UsbDeviceManager usbDeviceManager2 = notificationActivity4.usbDeviceManager;
                    if (usbDeviceManager2 == null) {
                        su.p0("usbDeviceManager");
                        throw null;
                    }
                    usbDeviceManager2.release();
                    PermissionManager permissionManager = notificationActivity4.permissionManager;
                    if (permissionManager == null) {
                        su.p0("permissionManager");
                        throw null;
                    }
                    if (permissionManager.hasBluetoothPermissions()) {
                        BluetoothConnectionManager bluetoothConnectionManager2 = notificationActivity4.bluetoothConnectionManager;
                        if (bluetoothConnectionManager2 == null) {
                            su.p0("bluetoothConnectionManager");
                            throw null;
                        }
                        notificationActivity4.pairedDevices = bluetoothConnectionManager2.getPairedDevices();
                        BluetoothConnectionManager bluetoothConnectionManager3 = notificationActivity4.bluetoothConnectionManager;
                        if (bluetoothConnectionManager3 == null) {
                            su.p0("bluetoothConnectionManager");
                            throw null;
                        }
                        bluetoothConnectionManager3.start();
                    }
                } else {
                    // Bluetooth reselected while already in Bluetooth: only the paired list is
                    // refreshed, and nothing is started.
                    PermissionManager permissionManager2 = notificationActivity4.permissionManager;
                    if (permissionManager2 == null) {
                        su.p0("permissionManager");
                        throw null;
                    }
                    if (permissionManager2.hasBluetoothPermissions()) {
                        BluetoothConnectionManager bluetoothConnectionManager4 = notificationActivity4.bluetoothConnectionManager;
                        if (bluetoothConnectionManager4 == null) {
                            su.p0("bluetoothConnectionManager");
                            throw null;
                        }
                        notificationActivity4.pairedDevices = bluetoothConnectionManager4.getPairedDevices();
                    }
                }
                // The mode is saved and the status refreshed on every path. Toast duration 0 is
                // Toast.LENGTH_SHORT.
                NotificationActivity.saveConnectionMode(notificationActivity4);
                notificationActivity4.updateConnectionStatus();
                Toast.makeText(notificationActivity4, "已切换到" + (newMode == bluetooth ? "蓝牙" : "USB") + "模式", 0).show();
                break;
        }
        return tr0.a;
    }
}

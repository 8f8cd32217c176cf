package com.tellelix.server;

import androidx.compose.foundation.layout.c;

import java.util.List;

import unnamed.cf;
import unnamed.fd;
import unnamed.gd;
import unnamed.jm0;
import unnamed.jz;
import unnamed.rq;
import unnamed.su;
import unnamed.tr0;
import unnamed.yo0;

/**
 * Compose lambdas dispatched by contentId. target must be a NotificationActivity for ids 0 to 2
 * and a BluetoothDeviceInfo for any other id, or the cast fails.
 */
public final class NotificationContent implements rq {
    public final int contentId;
    public final Object target;

    public NotificationContent(int contentId, Object target) {
        this.contentId = contentId;
        this.target = target;
    }

    @Override // unnamed.rq
    public final Object g(Object obj, Object obj2) {
        switch (this.contentId) {
            case 0:
                cf composer = (cf) obj;
                int changed = ((Number) obj2).intValue();
                // The screen is redrawn unless inputs are unchanged and the composer can skip.
                if ((changed & 11) != 2 || !composer.y()) {
                    NotificationActivity notificationActivity = (NotificationActivity) this.target;
                    BluetoothConnectionManager bluetoothConnectionManager = notificationActivity.bluetoothConnectionManager;
                    if (bluetoothConnectionManager == null) {
                        su.p0("bluetoothConnectionManager");
                        throw null;
                    }
                    UsbDeviceManager usbDeviceManager = notificationActivity.usbDeviceManager;
                    if (usbDeviceManager == null) {
                        su.p0("usbDeviceManager");
                        throw null;
                    }
                    // Both managers are checked before the call. The port 8866 is passed as a
                    // literal, and each ActivityActionCallback and ActivityStateHandler id selects
                    // which action that slot triggers.
                    ServerScreens.MainScreen((String) notificationActivity.statusTextState.getValue(), (String) notificationActivity.detailTextState.getValue(), ServerScreens.getLocalIpAddress(), 8866, notificationActivity.serverRunning, new ActivityActionCallback(notificationActivity, 0), new ActivityActionCallback(notificationActivity, 2), notificationActivity.notificationGranted, notificationActivity.overlayGranted, notificationActivity.usageStatsGranted, ((Boolean) notificationActivity.batteryOptimizationState.getValue()).booleanValue(), ((Boolean) notificationActivity.bluetoothGrantedState.getValue()).booleanValue(), new ActivityActionCallback(notificationActivity, 3), notificationActivity.connectionMode, new ActivityStateHandler(notificationActivity, 3), (List) notificationActivity.pairedDevices, bluetoothConnectionManager, new ActivityActionCallback(notificationActivity, 4), new ActivityActionCallback(notificationActivity, 5), new ActivityActionCallback(notificationActivity, 6), new ActivityActionCallback(notificationActivity, 7), new ActivityActionCallback(notificationActivity, 1), notificationActivity, usbDeviceManager, ((Boolean) notificationActivity.timerEnabledState.getValue()).booleanValue(), ((Number) notificationActivity.minIntervalState.getValue()).intValue(), ((Number) notificationActivity.maxIntervalState.getValue()).intValue(), ((Number) notificationActivity.intervalState.getValue()).intValue(), ((Boolean) notificationActivity.optionEnabledState.getValue()).booleanValue(), ((Number) notificationActivity.countdownState.getValue()).intValue(), ((Boolean) notificationActivity.timerActiveState.getValue()).booleanValue(), new ActivityStateHandler(notificationActivity, 0), new ActivityStateHandler(notificationActivity, 1), new ActivityStateHandler(notificationActivity, 2), composer, 0);
                    break;
                } else {
                    composer.L();
                    break;
                }
            case 1:
                cf composer2 = (cf) obj;
                int changed2 = ((Number) obj2).intValue();
                if ((changed2 & 11) != 2 || !composer2.y()) {
                    // Case 1 wraps case 0 as its content, and case 2 wraps case 1, so building id
                    // 2 nests 2, then 1, then 0.
                    jm0.a(c.b, null, ((fd) composer2.k(gd.a)).n, 0.0f, 0.0f, su.g0(-1664241935, new NotificationContent(0, (NotificationActivity) this.target), composer2), composer2, 12582918, 122);
                    break;
                } else {
                    composer2.L();
                    break;
                }
            case 2:
                cf composer3 = (cf) obj;
                int changed3 = ((Number) obj2).intValue();
                if ((changed3 & 11) != 2 || !composer3.y()) {
                    jz.h(null, null, null, su.g0(550894380, new NotificationContent(1, (NotificationActivity) this.target), composer3), composer3, 3072);
                    break;
                } else {
                    composer3.L();
                    break;
                }
            default:
                cf composer4 = (cf) obj;
                int changed4 = ((Number) obj2).intValue();
                if ((changed4 & 11) != 2 || !composer4.y()) {
                    // Shows only the device name; the rest of BluetoothDeviceInfo is not used
                    // here.
                    yo0.b(((BluetoothDeviceInfo) this.target).name, null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer4, 0, 131070);
                    break;
                } else {
                    composer4.L();
                    break;
                }
        }
        return tr0.a;
    }
}

/*
 * Supplies items for the scope checked as "$this$DropdownMenu". For every element of devices it
 * emits one jz.g item, with text from NotificationContent in mode 3 and a DeviceSelectAction as
 * its action. All actions share the same manager, callback and state and differ only in the
 * device.
 */
package com.tellelix.server;

import java.util.List;

import unnamed.cf;
import unnamed.jz;
import unnamed.oe;
import unnamed.pq;
import unnamed.rd;
import unnamed.s10;
import unnamed.sq;
import unnamed.su;
import unnamed.tr0;

public final class DeviceDropdownContent implements sq {

    /**
     * Typed as Object but cast to Iterable in f, and each element is cast to BluetoothDeviceInfo;
     * any other type throws ClassCastException there.
     */
    public final Object devices;
    public final BluetoothConnectionManager bluetoothConnectionManager;
    public final pq onDeviceSelected;
    public final s10 selectedState;

    public DeviceDropdownContent(List list, BluetoothConnectionManager bluetoothConnectionManager, pq callback, s10 state) {
        this.devices = list;
        this.bluetoothConnectionManager = bluetoothConnectionManager;
        this.onDeviceSelected = callback;
        this.selectedState = state;
    }

    @Override
    public final Object f(Object obj, Object obj2, Object obj3) {
        rd menuScope = (rd) obj;
        cf composer = (cf) obj2;
        int intValue = ((Number) obj3).intValue();
        su.n(menuScope, "$this$DropdownMenu");
        if ((intValue & 81) == 16 && composer.y()) {
            composer.L();
        } else {
            // An empty list emits no items; the casts run again on every call.
            for (Object next : (Iterable) this.devices) {
                BluetoothDeviceInfo bluetoothDeviceInfo = (BluetoothDeviceInfo) next;
                oe itemText = su.g0(1997774071, new NotificationContent(3, bluetoothDeviceInfo), composer);
                jz.g(itemText, new DeviceSelectAction(this.bluetoothConnectionManager, bluetoothDeviceInfo, this.onDeviceSelected, this.selectedState), null, false, null, null, null, composer, 6);
            }
        }
        return tr0.a;
    }
}

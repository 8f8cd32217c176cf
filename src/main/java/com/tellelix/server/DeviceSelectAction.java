package com.tellelix.server;

import unnamed.nq;
import unnamed.pq;
import unnamed.s10;
import unnamed.su;
import unnamed.tr0;

/**
 * Menu-item handler for one device, bound to that device when the item is built.
 */
public final class DeviceSelectAction implements nq {

    public final BluetoothConnectionManager bluetoothConnectionManager;
    public final BluetoothDeviceInfo device;
    public final pq onDeviceSelected;
    public final s10 selectedState;

    public DeviceSelectAction(BluetoothConnectionManager bluetoothConnectionManager, BluetoothDeviceInfo bluetoothDeviceInfo, pq callback, s10 state) {
        this.bluetoothConnectionManager = bluetoothConnectionManager;
        this.device = bluetoothDeviceInfo;
        this.onDeviceSelected = callback;
        this.selectedState = state;
    }

    @Override
    public final Object e() {
        BluetoothConnectionManager bluetoothConnectionManager = this.bluetoothConnectionManager;
        su.n(bluetoothConnectionManager, "$bluetoothConnectionManager");
        BluetoothDeviceInfo bluetoothDeviceInfo = this.device;
        su.n(bluetoothDeviceInfo, "$device");
        pq callback = this.onDeviceSelected;
        su.n(callback, "$onDeviceSelected");
        s10 state = this.selectedState;
        // First the manager selects the device, then the callback receives the same device, and
        // only then does the state become false. If either earlier call throws, the state is left
        // unchanged.
        bluetoothConnectionManager.selectDevice(bluetoothDeviceInfo);
        callback.i(bluetoothDeviceInfo);
        state.setValue(Boolean.FALSE);
        return tr0.a;
    }
}

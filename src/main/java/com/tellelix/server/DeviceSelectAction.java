/*
 * Kotlin Function0 that, when invoked, selects its stored device on the
 * BluetoothConnectionManager, passes the same device to onDeviceSelected and sets selectedState to
 * false. DeviceDropdownContent creates one per listed device.
 */
package com.tellelix.server;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class DeviceSelectAction implements Function0 {

    public final BluetoothConnectionManager bluetoothConnectionManager;
    public final BluetoothDeviceInfo device;
    public final Function1 onDeviceSelected;
    public final MutableState selectedState;

    public DeviceSelectAction(BluetoothConnectionManager bluetoothConnectionManager, BluetoothDeviceInfo bluetoothDeviceInfo, Function1 callback, MutableState state) {
        this.bluetoothConnectionManager = bluetoothConnectionManager;
        this.device = bluetoothDeviceInfo;
        this.onDeviceSelected = callback;
        this.selectedState = state;
    }

    @Override
    public final Object invoke() {
        BluetoothConnectionManager bluetoothConnectionManager = this.bluetoothConnectionManager;
        Intrinsics.checkNotNullParameter(bluetoothConnectionManager, "$bluetoothConnectionManager");
        BluetoothDeviceInfo bluetoothDeviceInfo = this.device;
        Intrinsics.checkNotNullParameter(bluetoothDeviceInfo, "$device");
        Function1 callback = this.onDeviceSelected;
        Intrinsics.checkNotNullParameter(callback, "$onDeviceSelected");
        MutableState state = this.selectedState;
        bluetoothConnectionManager.selectDevice(bluetoothDeviceInfo);
        callback.invoke(bluetoothDeviceInfo);
        // Writes the same value as ExpandedStateSetter in any non-zero mode.
        state.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}

/*
 * Captures the arguments of ServerScreens.BluetoothDeviceList so that it can be called again with
 * a Composer as a two-argument function. Each call null-checks the manager, the device list and
 * the selection callback, then composes the list again with the stored listener and actions.
 */
package com.tellelix.server;

import java.util.List;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class DeviceSelectionCallback implements Function2 {
    public final BluetoothConnectionManager manager;
    /**
     * Stored as Object although the constructor takes a List. invoke casts it back to
     * List<BluetoothDeviceInfo> without a check.
     */
    public final Object devices;
    public final DeviceListState listener;
    public final Function1 onDeviceSelected;
    public final DeviceListAction onFailure;
    public final DeviceListAction onSuccess;
    public final int flags;

    public DeviceSelectionCallback(BluetoothConnectionManager manager, List devices,
                                   DeviceListState listener, Function1 onDeviceSelected,
                                   DeviceListAction onFailure, DeviceListAction onSuccess, int flags) {
        this.manager = manager;
        this.devices = devices;
        this.listener = listener;
        this.onDeviceSelected = onDeviceSelected;
        this.onFailure = onFailure;
        this.onSuccess = onSuccess;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        // The second argument is cast to Integer only to check its type, and its value is
        // otherwise ignored.
        Composer composer = (Composer) composerObject;
        ((Integer) changed).getClass();
        BluetoothConnectionManager $bluetoothConnectionManager = manager;
        Intrinsics.checkNotNullParameter($bluetoothConnectionManager, "$bluetoothConnectionManager");
        Object $devices = devices;
        Intrinsics.checkNotNullParameter($devices, "$devices");
        Function1 $onDeviceSelected = onDeviceSelected;
        Intrinsics.checkNotNullParameter($onDeviceSelected, "$onDeviceSelected");
        // The stored flags are ORed with 1 before updateChangedFlags. listener, onFailure and
        // onSuccess are passed on without null checks.
        ServerScreens.BluetoothDeviceList($bluetoothConnectionManager, (List<BluetoothDeviceInfo>) $devices, listener,
                $onDeviceSelected, onFailure, onSuccess, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
        return Unit.INSTANCE;
    }
}

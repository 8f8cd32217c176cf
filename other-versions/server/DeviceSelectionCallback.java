package com.tellelix.server;

import java.util.List;

import unnamed.ComposeComposer;
import unnamed.ComposeFlags;
import unnamed.KotlinFunction1;
import unnamed.KotlinFunction2;
import unnamed.KotlinIntrinsics;
import unnamed.KotlinUnit;

/**
 * Restart lambda for BluetoothDeviceList. When the composer asks for this group to be redrawn, it
 * calls the list again with the same captured arguments.
 */
public final class DeviceSelectionCallback implements KotlinFunction2 {
    public final BluetoothConnectionManager manager;
    /**
     * Held as Object and cast back to a list of BluetoothDeviceInfo on every call. The cast is
     * unchecked, so a wrong element type fails later, where the list is read.
     */
    public final Object devices;
    public final DeviceListState listener;
    public final KotlinFunction1 onDeviceSelected;
    public final DeviceListAction onFailure;
    public final DeviceListAction onSuccess;
    public final int flags;

    public DeviceSelectionCallback(BluetoothConnectionManager manager, List devices,
                                   DeviceListState listener, KotlinFunction1 onDeviceSelected,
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
        ComposeComposer composer = (ComposeComposer) composerObject;
        ((Integer) changed).getClass();
        BluetoothConnectionManager $bluetoothConnectionManager = manager;
        KotlinIntrinsics.checkNotNullParameter($bluetoothConnectionManager, "$bluetoothConnectionManager");
        Object $devices = devices;
        KotlinIntrinsics.checkNotNullParameter($devices, "$devices");
        KotlinFunction1 $onDeviceSelected = onDeviceSelected;
        KotlinIntrinsics.checkNotNullParameter($onDeviceSelected, "$onDeviceSelected");
        // The lowest bit of flags is set before updateChangedFlags. The result becomes the changed
        // mask of the re-invoked call.
        ServerScreens.BluetoothDeviceList($bluetoothConnectionManager, (List<BluetoothDeviceInfo>) $devices, listener,
                $onDeviceSelected, onFailure, onSuccess, composer, ComposeFlags.updateChangedFlags(flags | 1));
        return KotlinUnit.INSTANCE;
    }
}

/*
 * Adapts one captured callback to a one-argument function, with index choosing how the argument is
 * converted. Index 0 passes a Boolean through. Indexes 1 and 2 convert a Float to int for the
 * start- and stop-threshold callbacks. Any other index null-checks the argument as a
 * BluetoothDeviceInfo and then calls a DeviceListAction with no arguments. Each branch returns
 * Unit.
 */
package com.tellelix.server;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ChargeSettingCallback implements Function1 {
    public final int index;
    public final Function callback;

    public ChargeSettingCallback(Function callback, int index) {
        this.index = index;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (index) {
            case 0: {
                boolean enabled = (Boolean) argument;
                Function1 $onChargeControlToggle = (Function1) this.callback;
                Intrinsics.checkNotNullParameter($onChargeControlToggle, "$onChargeControlToggle");
                $onChargeControlToggle.invoke(enabled);
                return Unit.INSTANCE;
            }
            case 1: {
                // The int cast truncates toward zero, so 79.9f becomes 79 and -0.5f becomes 0. A
                // non-Float argument throws ClassCastException.
                int value = (int) ((Float) argument).floatValue();
                Function1 $onStartThresholdChange = (Function1) this.callback;
                Intrinsics.checkNotNullParameter($onStartThresholdChange, "$onStartThresholdChange");
                $onStartThresholdChange.invoke(value);
                return Unit.INSTANCE;
            }
            case 2: {
                int value = (int) ((Float) argument).floatValue();
                Function1 $onStopThresholdChange = (Function1) this.callback;
                Intrinsics.checkNotNullParameter($onStopThresholdChange, "$onStopThresholdChange");
                $onStopThresholdChange.invoke(value);
                return Unit.INSTANCE;
            }
            default: {
                BluetoothDeviceInfo device = (BluetoothDeviceInfo) argument;
                DeviceListAction $onSuccess = (DeviceListAction) this.callback;
                // The device is only null-checked and is not passed on.
                Intrinsics.checkNotNullParameter(device, "it");
                $onSuccess.invoke();
                return Unit.INSTANCE;
            }
        }
    }
}

package com.tellelix.server;

import unnamed.KotlinFunction;
import unnamed.KotlinFunction1;
import unnamed.KotlinIntrinsics;
import unnamed.KotlinUnit;

/**
 * One class serves four callbacks, chosen by index. Index 0 passes a Boolean through; 1 and 2 pass
 * a Float truncated to int; any other index ignores the device and calls the action with no
 * argument.
 */
public final class ChargeSettingCallback implements KotlinFunction1 {
    public final int index;
    public final KotlinFunction callback;

    public ChargeSettingCallback(KotlinFunction callback, int index) {
        this.index = index;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (index) {
            case 0: {
                boolean enabled = (Boolean) argument;
                KotlinFunction1 $onChargeControlToggle = (KotlinFunction1) this.callback;
                KotlinIntrinsics.checkNotNullParameter($onChargeControlToggle, "$onChargeControlToggle");
                $onChargeControlToggle.invoke(enabled);
                return KotlinUnit.INSTANCE;
            }
            case 1: {
                // The cast truncates toward zero: 42.9f becomes 42, -0.5f becomes 0, and NaN
                // becomes 0.
                int value = (int) ((Float) argument).floatValue();
                KotlinFunction1 $onStartThresholdChange = (KotlinFunction1) this.callback;
                KotlinIntrinsics.checkNotNullParameter($onStartThresholdChange, "$onStartThresholdChange");
                $onStartThresholdChange.invoke(value);
                return KotlinUnit.INSTANCE;
            }
            case 2: {
                int value = (int) ((Float) argument).floatValue();
                KotlinFunction1 $onStopThresholdChange = (KotlinFunction1) this.callback;
                KotlinIntrinsics.checkNotNullParameter($onStopThresholdChange, "$onStopThresholdChange");
                $onStopThresholdChange.invoke(value);
                return KotlinUnit.INSTANCE;
            }
            default: {
                // The device is only null-checked. A callback of the wrong type for its index
                // fails with ClassCastException.
                BluetoothDeviceInfo device = (BluetoothDeviceInfo) argument;
                DeviceListAction $onSuccess = (DeviceListAction) this.callback;
                KotlinIntrinsics.checkNotNullParameter(device, "it");
                $onSuccess.invoke();
                return KotlinUnit.INSTANCE;
            }
        }
    }
}

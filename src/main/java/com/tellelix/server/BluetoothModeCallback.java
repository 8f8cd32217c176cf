/*
 * Zero-argument function that reports a fixed connection type to onModeSelected. Mode 0 reports
 * BLUETOOTH and any other mode reports USB, so mode 1 and mode -1 both select USB. The callback is
 * null-checked on each call, and Unit is returned.
 */
package com.tellelix.server;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class BluetoothModeCallback implements Function0 {
    public final int mode;
    public final Function1 onModeSelected;

    public BluetoothModeCallback(Function1 onModeSelected, int mode) {
        this.mode = mode;
        this.onModeSelected = onModeSelected;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                Function1 $onModeSelected = this.onModeSelected;
                Intrinsics.checkNotNullParameter($onModeSelected, "$onModeSelected");
                $onModeSelected.invoke(ConnectionType.BLUETOOTH);
                return Unit.INSTANCE;
            }
            default: {
                Function1 $onModeSelected = this.onModeSelected;
                Intrinsics.checkNotNullParameter($onModeSelected, "$onModeSelected");
                $onModeSelected.invoke(ConnectionType.USB);
                return Unit.INSTANCE;
            }
        }
    }
}

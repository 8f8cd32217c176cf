package com.tellelix.server;

import unnamed.KotlinFunction0;
import unnamed.KotlinFunction1;
import unnamed.KotlinIntrinsics;
import unnamed.KotlinUnit;

/**
 * Click handler shared by two buttons. Mode 0 selects BLUETOOTH and any other value selects USB.
 */
public final class BluetoothModeCallback implements KotlinFunction0 {
    public final int mode;
    public final KotlinFunction1 onModeSelected;

    public BluetoothModeCallback(KotlinFunction1 onModeSelected, int mode) {
        this.mode = mode;
        this.onModeSelected = onModeSelected;
    }

    @Override
    public final Object invoke() {
        // Every non-zero value falls through to USB, so adding a third mode needs its own case
        // here.
        switch (mode) {
            case 0: {
                KotlinFunction1 $onModeSelected = this.onModeSelected;
                KotlinIntrinsics.checkNotNullParameter($onModeSelected, "$onModeSelected");
                $onModeSelected.invoke(ConnectionType.BLUETOOTH);
                return KotlinUnit.INSTANCE;
            }
            default: {
                KotlinFunction1 $onModeSelected = this.onModeSelected;
                KotlinIntrinsics.checkNotNullParameter($onModeSelected, "$onModeSelected");
                $onModeSelected.invoke(ConnectionType.USB);
                return KotlinUnit.INSTANCE;
            }
        }
    }
}

package com.tellelix.server;

import unnamed.ComposeComposer;
import unnamed.ComposeFlags;
import unnamed.KotlinFunction1;
import unnamed.KotlinFunction2;
import unnamed.KotlinIntrinsics;
import unnamed.KotlinUnit;

public final class ModeSelectionCallback implements KotlinFunction2 {
    public final ConnectionType selectedMode;
    public final KotlinFunction1 onModeSelected;
    public final int flags;

    public ModeSelectionCallback(ConnectionType selectedMode, KotlinFunction1 onModeSelected, int flags) {
        this.selectedMode = selectedMode;
        this.onModeSelected = onModeSelected;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        ComposeComposer composer = (ComposeComposer) composerObject;
        ((Integer) changed).intValue();
        ConnectionType $selectedMode = selectedMode;
        KotlinIntrinsics.checkNotNullParameter($selectedMode, "$selectedMode");
        KotlinFunction1 $onModeSelected = onModeSelected;
        KotlinIntrinsics.checkNotNullParameter($onModeSelected, "$onModeSelected");
        ServerScreens.ModeSelector($selectedMode, $onModeSelected, composer, ComposeFlags.updateChangedFlags(flags | 1));
        return KotlinUnit.INSTANCE;
    }
}

/*
 * Captures the arguments of ServerScreens.ModeSelector so that it can be called again with a
 * Composer as a two-argument function. Both captured values are null-checked on each call.
 */
package com.tellelix.server;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ModeSelectionCallback implements Function2 {
    public final ConnectionType selectedMode;
    public final Function1 onModeSelected;
    public final int flags;

    public ModeSelectionCallback(ConnectionType selectedMode, Function1 onModeSelected, int flags) {
        this.selectedMode = selectedMode;
        this.onModeSelected = onModeSelected;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        // The second argument is unboxed as Integer only to check its type. Its value is ignored;
        // instead the stored flags, ORed with 1, pass through updateChangedFlags.
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        ConnectionType $selectedMode = selectedMode;
        Intrinsics.checkNotNullParameter($selectedMode, "$selectedMode");
        Function1 $onModeSelected = onModeSelected;
        Intrinsics.checkNotNullParameter($onModeSelected, "$onModeSelected");
        ServerScreens.ModeSelector($selectedMode, $onModeSelected, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
        return Unit.INSTANCE;
    }
}

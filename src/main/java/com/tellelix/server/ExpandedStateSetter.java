/*
 * Kotlin Function0 that writes a fixed Boolean into one MutableState each time it is invoked: TRUE
 * for mode 0 and FALSE for any other mode. The mode is fixed at construction, so each direction
 * needs its own instance.
 */
package com.tellelix.server;

import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ExpandedStateSetter implements Function0 {

    // 0 expands the menu, any other value collapses it
    public final int mode;

    public final MutableState expandedState;

    /**
     * Takes the state first and the mode second, the reverse of the field order.
     */
    public ExpandedStateSetter(MutableState state, int mode) {
        this.mode = mode;
        this.expandedState = state;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                MutableState state = this.expandedState;
                // Both branches check the state with checkNotNullParameter before writing, which
                // throws if it is null.
                Intrinsics.checkNotNullParameter(state, "$expanded$delegate");
                state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            default:
                MutableState state2 = this.expandedState;
                Intrinsics.checkNotNullParameter(state2, "$expanded$delegate");
                state2.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}

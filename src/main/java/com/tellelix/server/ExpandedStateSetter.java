package com.tellelix.server;

import unnamed.nq;
import unnamed.s10;
import unnamed.su;
import unnamed.tr0;

/**
 * A single handler class serves both the open and the close action. It writes a fixed Boolean into
 * the expanded state, chosen by mode, and never reads the current value.
 */
public final class ExpandedStateSetter implements nq {

    // 0 expands the menu, any other value collapses it
    public final int mode;

    public final s10 expandedState;

    public ExpandedStateSetter(s10 state, int i) {
        this.mode = i;
        this.expandedState = state;
    }

    @Override
    public final Object e() {
        switch (this.mode) {
            case 0:
                s10 state = this.expandedState;
                su.n(state, "$expanded$delegate");
                state.setValue(Boolean.TRUE);
                return tr0.a;
            default:
                s10 state2 = this.expandedState;
                su.n(state2, "$expanded$delegate");
                state2.setValue(Boolean.FALSE);
                return tr0.a;
        }
    }
}

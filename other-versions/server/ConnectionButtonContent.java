/*
 * Supplies content for the scope checked as "$this$Button". When isConnected is set it emits a row
 * with a text, a y10.b gap and a na0.a element. Otherwise it emits a single text whose string
 * depends on showDisconnectLabel. Both branches use color cd.d, and the third argument of f
 * carries flag bits that can skip emission entirely.
 */
package com.tellelix.server;

import unnamed.cd;
import unnamed.cf;
import unnamed.f00;
import unnamed.gi0;
import unnamed.m7;
import unnamed.mf;
import unnamed.na0;
import unnamed.nz;
import unnamed.oe;
import unnamed.p70;
import unnamed.r6;
import unnamed.sq;
import unnamed.su;
import unnamed.te;
import unnamed.tr0;
import unnamed.u3;
import unnamed.ue;
import unnamed.y10;
import unnamed.yd0;
import unnamed.yo0;
import unnamed.zd0;

public final class ConnectionButtonContent implements sq {
    public final boolean isConnected;
    public final boolean showDisconnectLabel;

    public ConnectionButtonContent(boolean isConnected, boolean showDisconnectLabel) {
        this.isConnected = isConnected;
        this.showDisconnectLabel = showDisconnectLabel;
    }

    @Override
    public final Object f(Object obj, Object obj2, Object obj3) {
        zd0 buttonScope = (zd0) obj;
        cf composer = (cf) obj2;
        int intValue = ((Number) obj3).intValue();
        su.n(buttonScope, "$this$Button");
        // The mask 81 keeps bits 1, 16 and 64; a result of exactly 16 with composer.y() true calls
        // only L. For example 16 skips, while 17 (bit 1 set) or 80 (bit 64 set) emits.
        if ((intValue & 81) == 16 && composer.y()) {
            composer.L();
        } else if (this.isConnected) {
            // Label with a progress indicator next to it
            composer.Q(1105461050);
            composer.R(693286680);
            f00 modifier = f00.a;
            nz rowPolicy = yd0.a(m7.a, composer);
            composer.R(-1323940314);
            int i = composer.N;
            p70 localMap = composer.m();
            ue.c.getClass();
            mf nodeFactory = te.b;
            oe rowContent = su.M(modifier);
            composer.T();
            if (composer.M) {
                composer.l(nodeFactory);
            } else {
                composer.c0();
            }
            y10.u(composer, te.e, rowPolicy);
            y10.u(composer, te.d, localMap);
            u3 keyHashSetter = te.f;
            if (composer.M || !su.h(composer.H(), Integer.valueOf(i))) {
                r6.l(i, composer, i, keyHashSetter);
            }
            r6.k(0, rowContent, new gi0(composer), composer, 2058660585);
            long color = cd.d;
            // The text, the na0.a element built with 16 and 2, and the gap between them all use
            // cd.d or derive from the plain modifier.
            yo0.b("\u505c\u6b62", null, color, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
            y10.b(composer, androidx.compose.foundation.layout.c.j(modifier, 8));
            na0.a(androidx.compose.foundation.layout.c.g(modifier, 16), color, 2, 0L, 0, composer, 438);
            r6.n(composer, false, true, false, false);
            composer.q(false);
        } else {
            composer.Q(1106220891);
            // showDisconnectLabel matters only when isConnected is false, and it only picks
            // between two fixed strings.
            yo0.b(this.showDisconnectLabel ? "\u65ad\u5f00" : "\u8fde\u63a5", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 384, 131066);
            composer.q(false);
        }
        return tr0.a;
    }

}

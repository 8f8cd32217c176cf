/*
 * Emits, through the composer passed as the second argument of f, a column whose content is a
 * full-width row holding two oh.a elements: one wired to leadingContent and one to
 * trailingContent. Both elements get colors from ja.a built from the same color constant. Their
 * icons come from ComposableSingletons.composableLambda2 and composableLambda3, which wrap
 * NavButtonContent.homeButton and NavButtonContent.recentsButton. The column and the row are set
 * up by the same sequence of composer calls, and the method ends with one r6.n call for each of
 * them.
 */
package com.tellelix.server;

import unnamed.a2;
import unnamed.cf;
import unnamed.d60;
import unnamed.f00;
import unnamed.gi0;
import unnamed.i00;
import unnamed.ia;
import unnamed.ja;
import unnamed.k7;
import unnamed.m7;
import unnamed.mf;
import unnamed.nz;
import unnamed.oe;
import unnamed.oh;
import unnamed.p6;
import unnamed.p70;
import unnamed.q8;
import unnamed.qd;
import unnamed.r6;
import unnamed.ru;
import unnamed.sq;
import unnamed.su;
import unnamed.te;
import unnamed.tr0;
import unnamed.u3;
import unnamed.ue;
import unnamed.y10;
import unnamed.yd0;

public final class AnimatedVisibilityContent implements sq {

    public final ActivityActionCallback leadingContent;
    public final ActivityActionCallback trailingContent;

    /**
     * The first callback is used by the first oh.a call in f and the second by the second, so
     * swapping the arguments swaps the two elements' actions.
     */
    public AnimatedVisibilityContent(ActivityActionCallback callback, ActivityActionCallback callback2) {
        this.leadingContent = callback;
        this.trailingContent = callback2;
    }

    /**
     * Only the first two arguments are read; obj3 is ignored. The scope is checked with su.n and
     * not used afterwards.
     */
    @Override
    public final Object f(Object obj, Object obj2, Object obj3) {
        p6 visibilityScope = (p6) obj;
        cf composer = (cf) obj2;
        su.n(visibilityScope, "$this$AnimatedVisibility");
        composer.R(-483455358);
        f00 modifier = f00.a;
        a2 arrangement = m7.a;
        q8 alignment = a2.n;
        Integer zero = 0;
        nz columnPolicy = qd.a(alignment, composer);
        composer.R(-1323940314);
        // The composer's N value is kept as a key and compared below with composer.H() to decide
        // whether r6.l runs for this node.
        int i = composer.N;
        p70 localMap = composer.m();
        ue.c.getClass();
        mf nodeFactory = te.b;
        oe columnContent = su.M(modifier);
        composer.T();
        // When composer.M is set the node is created with l and nodeFactory; otherwise c0 is
        // called. The row repeats the same choice.
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        u3 policySetter = te.e;
        y10.u(composer, policySetter, columnPolicy);
        u3 localMapSetter = te.d;
        y10.u(composer, localMapSetter, localMap);
        u3 keyHashSetter = te.f;
        // r6.l runs when composer.M is set or when composer.H() differs from the captured key; an
        // unchanged key skips it.
        if (composer.M || !su.h(composer.H(), Integer.valueOf(i))) {
            r6.l(i, composer, i, keyHashSetter);
        }
        columnContent.f(new gi0(composer), composer, zero);
        composer.R(2058660585);
        // The row's modifier is built from the plain modifier with 1.0f, and the row uses m7.d as
        // its arrangement.
        i00 rowModifier = androidx.compose.foundation.layout.c.b(modifier, 1.0f);
        k7 rowArrangement = m7.d;
        composer.R(693286680);
        nz rowPolicy = yd0.a(rowArrangement, composer);
        composer.R(-1323940314);
        int i2 = composer.N;
        p70 rowLocalMap = composer.m();
        oe rowContent = su.M(rowModifier);
        composer.T();
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        y10.u(composer, policySetter, rowPolicy);
        y10.u(composer, localMapSetter, rowLocalMap);
        if (composer.M || !su.h(composer.H(), Integer.valueOf(i2))) {
            r6.l(i2, composer, i2, keyHashSetter);
        }
        rowContent.f(new gi0(composer), composer, zero);
        composer.R(2058660585);
        d60 defaults = ja.a;
        ia leadingColors = ja.a(ru.b(4278430196L), composer);
        oe leadingIcon = ComposableSingletons.composableLambda2;
        // Both oh.a calls pass identical trailing integers, so they differ only in callback,
        // colors object and icon.
        oh.a(this.leadingContent, null, false, null, leadingColors, null, null, null, leadingIcon, composer, 805306368, 494);
        ia trailingColors = ja.a(ru.b(4278430196L), composer);
        oe trailingIcon = ComposableSingletons.composableLambda3;
        oh.a(this.trailingContent, null, false, null, trailingColors, null, null, null, trailingIcon, composer, 805306368, 494);
        // Called once for each layout set up above; the two calls take the same arguments.
        r6.n(composer, false, true, false, false);
        r6.n(composer, false, true, false, false);
        return tr0.a;
    }

}

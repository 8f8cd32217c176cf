/*
 * Renders one of two status rows, picked by the variant that the chosen constructor sets. Both
 * rows build a full-width container, then emit label texts followed by value texts. Variant 0
 * shows the battery percentage and a charging word. Variant 1 shows either a seconds countdown or
 * a nested waiting row that reads "获取中..." (fetching). The final level and charging fields are
 * read only inside f, so a new instance is needed to change what is shown.
 */
package com.tellelix.server;

import unnamed.a2;
import unnamed.cd;
import unnamed.cf;
import unnamed.f00;
import unnamed.gi0;
import unnamed.i00;
import unnamed.iq;
import unnamed.m30;
import unnamed.m7;
import unnamed.mf;
import unnamed.na0;
import unnamed.nz;
import unnamed.oe;
import unnamed.p6;
import unnamed.p70;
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
import unnamed.yo0;

public final class AnimatedStatusContent implements sq {
    // 0: battery level and charging state row; 1: refresh countdown row (level holds seconds)
    public final int variant;
    /**
     * Battery percentage in variant 0 and seconds in variant 1; it is concatenated as-is, so no
     * range is applied here.
     */
    public final int level;
    /**
     * In variant 0 this selects the charging text and its colour. In variant 1 it decides whether
     * the countdown text (true) or the waiting row (false) is shown.
     */
    public final boolean charging;

    /**
     * The argument order tells the two constructors apart: (int, boolean) builds the battery row,
     * variant 0.
     */
    public AnimatedStatusContent(int level, boolean charging) {
        this.variant = 0;
        this.level = level;
        this.charging = charging;
    }

    /**
     * (boolean, int) builds the countdown row, variant 1, so swapping the argument types at a call
     * site picks the other row.
     */
    public AnimatedStatusContent(boolean charging, int level) {
        this.variant = 1;
        this.charging = charging;
        this.level = level;
    }

    @Override // unnamed.sq
    public final Object f(Object scopeArg, Object composerArg, Object changedArg) {
        switch (this.variant) {
            case 0: {
                p6 scope = (p6) scopeArg;
                cf composer = (cf) composerArg;
                ((Number) changedArg).intValue();
                su.n(scope, "$this$AnimatedVisibility");
                i00 fillWidth = androidx.compose.foundation.layout.c.b(f00.a, 1.0F);
                float spacing = 8;
                // Spacing (8 here) is passed to b.e and is also reused as the gap after the first
                // label and after the second one.
                i00 padded = androidx.compose.foundation.layout.b.e(fillWidth, 0.0F, spacing, 1);
                composer.R(693286680);
                nz rowPolicy = yd0.a(m7.a, composer);
                composer.R(-1323940314);
                int compositeKey = composer.N;
                p70 localMap = composer.m();
                ue.c.getClass();
                mf nodeFactory = te.b;
                oe content = su.M(padded);
                composer.T();
                if (composer.M) {
                    composer.l(nodeFactory);
                } else {
                    composer.c0();
                }
                y10.u(composer, te.e, rowPolicy);
                y10.u(composer, te.d, localMap);
                u3 setCompositeKey = te.f;
                // The composite key is written through setCompositeKey when composer.M is set or
                // when the value from composer.H() differs from compositeKey, so an unchanged key
                // skips the write.
                if (composer.M || !su.h(composer.H(), compositeKey)) {
                    r6.l(compositeKey, composer, compositeKey, setCompositeKey);
                }
                r6.k(0, content, new gi0(composer), composer, 2058660585);
                // Labels and values share the font size m30.n(14); only the value texts pass iq.i
                // and use the other pair of flag ints (200064/131026 instead of 3462/131058).
                yo0.b("当前电量:", null, ru.b(4285887861L), m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3462, 131058);
                y10.b(composer, androidx.compose.foundation.layout.c.j(f00.a, spacing));
                // Example: level 75 renders "75%".
                yo0.b(level + "%", null, cd.b, m30.n(14), iq.i, 0L, null, 0L, 0, false, 0, 0, null, composer, 200064, 131026);
                y10.b(composer, androidx.compose.foundation.layout.c.j(f00.a, 16));
                yo0.b("充电状态:", null, ru.b(4285887861L), m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3462, 131058);
                y10.b(composer, androidx.compose.foundation.layout.c.j(f00.a, spacing));
                // Example: charging=true gives "充电中" (charging) in colour 4283215696L, and false
                // gives "未充电" (not charging) in 4293467747L.
                String chargeText = charging ? "充电中" : "未充电";
                long fontSize = m30.n(14);
                yo0.b(chargeText, null, ru.b(charging ? 4283215696L : 4293467747L), fontSize, iq.i, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 131026);
                r6.n(composer, false, true, false, false);
                return tr0.a;
            }
            default: {
                p6 scope = (p6) scopeArg;
                cf composer = (cf) composerArg;
                ((Number) changedArg).intValue();
                su.n(scope, "$this$AnimatedVisibility");
                i00 fillWidth = androidx.compose.foundation.layout.c.b(f00.a, 1.0F);
                // The countdown row uses spacing 4, both for its padding and for the gap inside
                // the waiting row, while the gap after its label is a literal 8.
                float spacing = 4;
                i00 padded = androidx.compose.foundation.layout.b.e(fillWidth, 0.0F, spacing, 1);
                composer.R(693286680);
                // This is kept in a local because the nested waiting row below builds its own
                // policy from the same arrangement.
                a2 rowArrangement = m7.a;
                nz rowPolicy = yd0.a(rowArrangement, composer);
                composer.R(-1323940314);
                int compositeKey = composer.N;
                p70 localMap = composer.m();
                ue.c.getClass();
                mf nodeFactory = te.b;
                oe content = su.M(padded);
                composer.T();
                if (composer.M) {
                    composer.l(nodeFactory);
                } else {
                    composer.c0();
                }
                // The setter references are held in locals so the nested row can reuse them when
                // it sets up its own node.
                u3 setMeasurePolicy = te.e;
                y10.u(composer, setMeasurePolicy, rowPolicy);
                u3 setLocalMap = te.d;
                y10.u(composer, setLocalMap, localMap);
                u3 setCompositeKey = te.f;
                if (composer.M || !su.h(composer.H(), compositeKey)) {
                    r6.l(compositeKey, composer, compositeKey, setCompositeKey);
                }
                r6.k(0, content, new gi0(composer), composer, 2058660585);
                yo0.b("状态刷新倒计时:", null, ru.b(4285887861L), m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3462, 131058);
                y10.b(composer, androidx.compose.foundation.layout.c.j(f00.a, 8));
                // Each branch opens with its own composer.Q key and ends with composer.q(false).
                if (charging) {
                    composer.Q(631447155);
                    // Example: level 5 renders "5秒后" (in 5 seconds), using the same colour as the
                    // waiting row's na0.a element.
                    yo0.b(level + "秒后", null, ru.b(4278430196L), m30.n(14), iq.i, 0L, null, 0L, 0, false, 0, 0, null, composer, 200064, 131026);
                    composer.q(false);
                } else {
                    // This builds a nested row with the same node factory and setters, holding
                    // na0.a (sized by c.g(f00.a, 14)) and the fetching text.
                    composer.Q(631762487);
                    composer.R(693286680);
                    nz innerPolicy = yd0.a(rowArrangement, composer);
                    composer.R(-1323940314);
                    int innerKey = composer.N;
                    p70 innerLocalMap = composer.m();
                    oe innerContent = su.M(f00.a);
                    composer.T();
                    if (composer.M) {
                        composer.l(nodeFactory);
                    } else {
                        composer.c0();
                    }
                    y10.u(composer, setMeasurePolicy, innerPolicy);
                    y10.u(composer, setLocalMap, innerLocalMap);
                    // This is the same key check as for the outer row, applied to innerKey.
                    if (composer.M || !su.h(composer.H(), innerKey)) {
                        r6.l(innerKey, composer, innerKey, setCompositeKey);
                    }
                    r6.k(0, innerContent, new gi0(composer), composer, 2058660585);
                    na0.a(androidx.compose.foundation.layout.c.g(f00.a, 14), ru.b(4278430196L), 2, 0L, 0, composer, 438);
                    y10.b(composer, androidx.compose.foundation.layout.c.j(f00.a, spacing));
                    yo0.b("获取中...", null, ru.b(4285887861L), m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3462, 131058);
                    // The else path calls r6.n twice, here for the nested row and again after the
                    // if/else, while the countdown path reaches only the second call.
                    r6.n(composer, false, true, false, false);
                    composer.q(false);
                }
                r6.n(composer, false, true, false, false);
                return tr0.a;
            }
        }
    }
}

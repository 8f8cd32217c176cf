/*
 * Builds, through the composer passed to g, a column with a heading text, two animated
 * androidx.compose.animation.a.b blocks of AnimatedStatusContent, a separator, a full-width row
 * with a label and a cn0.a switch, and a third animated block holding ChargeThresholdContent. All
 * three animated blocks and the switch's checked argument read the same isChargeEnabled field, so
 * that single value shows or hides every block together. The switch's change handler is a
 * ChargeSettingCallback wrapping onToggle, kept through the composer and rebuilt only when
 * onToggle changes. The other fields are only forwarded to the status and threshold content.
 */
package com.tellelix.server;

import unnamed.a2;
import unnamed.bn;
import unnamed.cd;
import unnamed.cf;
import unnamed.cn0;
import unnamed.dn0;
import unnamed.f00;
import unnamed.fd;
import unnamed.gd;
import unnamed.gi0;
import unnamed.i00;
import unnamed.in;
import unnamed.iq;
import unnamed.m30;
import unnamed.m7;
import unnamed.mf;
import unnamed.nz;
import unnamed.oe;
import unnamed.p70;
import unnamed.pq;
import unnamed.qd;
import unnamed.r6;
import unnamed.rq;
import unnamed.ru;
import unnamed.su;
import unnamed.te;
import unnamed.tl0;
import unnamed.tr0;
import unnamed.u3;
import unnamed.ue;
import unnamed.vm0;
import unnamed.xe;
import unnamed.xm;
import unnamed.y10;
import unnamed.yd0;
import unnamed.yo0;
import unnamed.yq0;

public final class ChargeManagementScreen implements rq {

    /**
     * Drives the visibility of all three animated blocks and the switch's checked argument.
     */
    public final boolean isChargeEnabled;
    /**
     * Forwarded, with enabledFlag, to the first AnimatedStatusContent.
     */
    public final int enabledLabelRes;
    public final boolean enabledFlag;
    public final boolean disabledFlag;
    /**
     * Forwarded to the second AnimatedStatusContent, which receives it after disabledFlag, the
     * reverse of the first block's argument order.
     */
    public final int disabledLabelRes;
    /**
     * Wrapped in a ChargeSettingCallback with mode 0 to become the switch's change handler.
     */
    public final pq onToggle;
    public final int selectedIndex;
    public final pq onSelectDevice;
    public final int deviceCount;
    public final pq onDismiss;

    public ChargeManagementScreen(
            boolean isChargeEnabled,
            int enabledLabelRes,
            boolean enabledFlag,
            boolean disabledFlag,
            int disabledLabelRes,
            pq onToggle,
            int selectedIndex,
            pq onSelectDevice,
            int deviceCount,
            pq onDismiss) {
        this.isChargeEnabled = isChargeEnabled;
        this.enabledLabelRes = enabledLabelRes;
        this.enabledFlag = enabledFlag;
        this.disabledFlag = disabledFlag;
        this.disabledLabelRes = disabledLabelRes;
        this.onToggle = onToggle;
        this.selectedIndex = selectedIndex;
        this.onSelectDevice = onSelectDevice;
        this.deviceCount = deviceCount;
        this.onDismiss = onDismiss;
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        cf composer = (cf) obj;
        // With the flag bits masked by 11 equal to 2 and composer.y() true, only L is called and
        // nothing is emitted; e.g. 2 takes this path, while 3 (2 & 11 = 2, but 3 & 11 = 3) does
        // not.
        if ((((Number) obj2).intValue() & 11) == 2 && composer.y()) {
            composer.L();
            return tr0.a;
        }
        f00 modifier = f00.a;
        // Only the column uses this 16-derived modifier; every later element derives its own
        // modifier from the plain one.
        i00 columnModifier = androidx.compose.foundation.layout.b.c(modifier, (float) 16);
        composer.R(-483455358);
        a2 arrangement = m7.a;
        nz columnPolicy = qd.a(a2.n, composer);
        composer.R(-1323940314);
        int columnKey = composer.N;
        p70 localMap = composer.m();
        ue.c.getClass();
        mf nodeFactory = te.b;
        oe columnContent = su.M(columnModifier);
        composer.T();
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        y10.u(composer, te.e, columnPolicy);
        y10.u(composer, te.d, localMap);
        u3 keyHashSetter = te.f;
        if (composer.M || !su.h(composer.H(), Integer.valueOf(columnKey))) {
            r6.l(columnKey, composer, columnKey, keyHashSetter);
        }
        r6.k(0, columnContent, new gi0(composer), composer, 2058660585);
        // The heading gets m30.n(18) and iq.i, and its modifier is built with 8 as its only
        // non-zero value.
        yo0.b("\u5145\u7535\u7ba1\u7406", androidx.compose.foundation.layout.b.f(modifier, 0.0f, 0.0f, 0.0f, 8, 7), 0L, m30.n(18), iq.i, 0L, null, 0L, 0, false, 0, 0, null, composer, 199734, 131028);
        // Each animated block builds its own enter and exit pair from the xm factories; all three
        // pairs are built the same way.
        bn enterTransition = xm.b().a(xm.a());
        in exitTransition = xm.c().a(xm.d());
        boolean isEnabled = this.isChargeEnabled;
        // Each block passes a different key to su.g0, and its content object is created anew on
        // every call of g.
        androidx.compose.animation.a.b(isEnabled, null, enterTransition, exitTransition, null, su.g0(2131975108, new AnimatedStatusContent(this.enabledLabelRes, this.enabledFlag), composer), composer, 1600518);
        bn enterTransition2 = xm.b().a(xm.a());
        in exitTransition2 = xm.c().a(xm.d());
        androidx.compose.animation.a.b(isEnabled, null, enterTransition2, exitTransition2, null, su.g0(1343240379, new AnimatedStatusContent(this.disabledFlag, this.disabledLabelRes), composer), composer, 1600518);
        long dividerColor = ru.b(4292730333L);
        yq0.b(androidx.compose.foundation.layout.b.e(modifier, 0, 8, 1), 1, dividerColor, composer, 438);
        // The row modifier applies c.b with 1.0f first and b.e with 8 second.
        i00 rowModifier = androidx.compose.foundation.layout.b.e(androidx.compose.foundation.layout.c.b(modifier, 1.0f), 0, 8, 1);
        composer.R(693286680);
        nz rowPolicy = yd0.a(m7.a, composer);
        composer.R(-1323940314);
        int rowKey = composer.N;
        p70 rowLocalMap = composer.m();
        oe rowContent = su.M(rowModifier);
        composer.T();
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        y10.u(composer, te.e, rowPolicy);
        y10.u(composer, te.d, rowLocalMap);
        if (composer.M || !su.h(composer.H(), Integer.valueOf(rowKey))) {
            r6.l(rowKey, composer, rowKey, keyHashSetter);
        }
        r6.k(0, rowContent, new gi0(composer), composer, 2058660585);
        // Label text in color cd.b at size 14, followed by y10.b with a modifier built from 8
        // between label and switch.
        yo0.b("\u542f\u7528\u5145\u7535\u7ba1\u7406:", null, cd.b, m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3462, 131058);
        y10.b(composer, androidx.compose.foundation.layout.c.j(modifier, 8));
        composer.Q(524108537);
        pq toggleCallback = this.onToggle;
        boolean changed = composer.f(toggleCallback);
        Object remembered = composer.H();
        // Reuse the remembered change handler unless the callback changed
        if (changed || remembered == xe.a) {
            // Mode 0 is the only mode built here; the new handler goes straight to composer.Z.
            remembered = new ChargeSettingCallback(toggleCallback, 0);
            composer.Z(remembered);
        }
        pq onCheckedChange = (pq) remembered;
        composer.q(false);
        // thumbColor fills both the first and fifth positions of vm0, and borderColor the third
        // and eleventh.
        long thumbColor = cd.d;
        long checkedTrackColor = ru.b(4283215696L);
        long uncheckedTrackColor = ru.b(4290624957L);
        composer.R(1937926421);
        long borderColor = cd.h;
        float defaultSize = dn0.a;
        long checkedIconColor = gd.b(11, composer);
        long uncheckedBorderColor = gd.b(24, composer);
        long uncheckedIconColor = gd.b(44, composer);
        // Each derived color takes a gd.b value, passes it to cd.b with 1.0f, 0.12f or 0.38f, and
        // combines the result via ru.w with field p of the fd read through localColorScheme.
        long disabledThumbBase = cd.b(gd.b(35, composer), 1.0f);
        tl0 localColorScheme = gd.a;
        long disabledCheckedThumbColor = ru.w(disabledThumbBase, ((fd) composer.k(localColorScheme)).p);
        long disabledCheckedTrackColor = ru.w(cd.b(gd.b(18, composer), 0.12f), ((fd) composer.k(localColorScheme)).p);
        long disabledCheckedIconColor = ru.w(cd.b(gd.b(18, composer), 0.38f), ((fd) composer.k(localColorScheme)).p);
        long disabledUncheckedThumbColor = ru.w(cd.b(gd.b(18, composer), 0.38f), ((fd) composer.k(localColorScheme)).p);
        long disabledUncheckedTrackColor = ru.w(cd.b(gd.b(44, composer), 0.12f), ((fd) composer.k(localColorScheme)).p);
        long disabledUncheckedBorderColor = ru.w(cd.b(gd.b(18, composer), 0.12f), ((fd) composer.k(localColorScheme)).p);
        long disabledUncheckedIconColor = ru.w(cd.b(gd.b(44, composer), 0.38f), ((fd) composer.k(localColorScheme)).p);
        // vm0 takes sixteen colors by position only, so reordering these arguments silently moves
        // colors between slots.
        vm0 colors = new vm0(thumbColor, checkedTrackColor, borderColor, checkedIconColor, thumbColor, uncheckedTrackColor, uncheckedBorderColor, uncheckedIconColor, disabledCheckedThumbColor, disabledCheckedTrackColor, borderColor, disabledCheckedIconColor, disabledUncheckedThumbColor, disabledUncheckedTrackColor, disabledUncheckedBorderColor, disabledUncheckedIconColor);
        composer.q(false);
        // The checked argument is the isEnabled field, not local state, so the shown value follows
        // whatever the caller passes in.
        cn0.a(isEnabled, onCheckedChange, null, false, colors, null, composer, 0);
        composer.q(false);
        composer.q(true);
        composer.q(false);
        composer.q(false);
        bn enterTransition3 = xm.b().a(xm.a());
        in exitTransition3 = xm.c().a(xm.d());
        pq dismissCallback = this.onDismiss;
        pq selectCallback = this.onSelectDevice;
        int index = this.selectedIndex;
        int count = this.deviceCount;
        // Shown under the same condition as the status blocks; receives selectedIndex,
        // onSelectDevice, deviceCount and onDismiss, in that order.
        androidx.compose.animation.a.b(isEnabled, null, enterTransition3, exitTransition3, null, su.g0(1421361468, new ChargeThresholdContent(index, selectCallback, count, dismissCallback), composer), composer, 1600518);
        r6.n(composer, false, true, false, false);
        return tr0.a;
    }
}

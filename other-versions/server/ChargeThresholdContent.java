/*
 * Renders the charge-threshold settings block: a start label and control, a stop label and
 * control, and a smaller note. The shown values come from the two int fields. Changes go out
 * through the two pq callbacks, each wrapped in a SliderChangeHandler that is kept in a composer
 * slot and reused while composer.f reports the callback unchanged. The note text says charging
 * starts below the start threshold, stops above the stop threshold, and keeps running in a
 * background service after the screen is closed.
 */
package com.tellelix.server;

import unnamed.a2;
import unnamed.cf;
import unnamed.f00;
import unnamed.gi0;
import unnamed.hi0;
import unnamed.i00;
import unnamed.m30;
import unnamed.m7;
import unnamed.mf;
import unnamed.nz;
import unnamed.oe;
import unnamed.p6;
import unnamed.p70;
import unnamed.pq;
import unnamed.qd;
import unnamed.r6;
import unnamed.ru;
import unnamed.sc;
import unnamed.sq;
import unnamed.su;
import unnamed.te;
import unnamed.tr0;
import unnamed.u3;
import unnamed.ue;
import unnamed.x7;
import unnamed.xe;
import unnamed.y10;
import unnamed.yi0;
import unnamed.yo0;

public final class ChargeThresholdContent implements sq {
    /**
     * This value appears in the label and is passed to yi0.a together with the range 5 to 60.
     */
    public final int startThreshold;
    public final pq onStartThreshold;
    /**
     * Its range is 40 to 95, so the two ranges overlap from 40 to 60.
     */
    public final int stopThreshold;
    public final pq onStopThreshold;

    public ChargeThresholdContent(int startThreshold, pq onStartThreshold, int stopThreshold, pq onStopThreshold) {
        this.startThreshold = startThreshold;
        this.onStartThreshold = onStartThreshold;
        this.stopThreshold = stopThreshold;
        this.onStopThreshold = onStopThreshold;
    }

    @Override // unnamed.sq
    public final Object f(Object scopeArg, Object composerArg, Object changedArg) {
        p6 scope = (p6) scopeArg;
        cf composer = (cf) composerArg;
        ((Number) changedArg).intValue();
        su.n(scope, "$this$AnimatedVisibility");
        i00 fillWidth = androidx.compose.foundation.layout.c.b(f00.a, 1.0F);
        float spacing = 8;
        // The spacing value 8 used in this padding is reused in the padding of the closing note.
        i00 padded = androidx.compose.foundation.layout.b.f(fillWidth, 0.0F, spacing, 0.0F, 0.0F, 13);
        composer.R(-483455358);
        a2 rowArrangement = m7.a;
        nz columnPolicy = qd.a(a2.n, composer);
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
        u3 setLocalMap = te.d;
        u3 setMeasurePolicy = te.e;
        y10.u(composer, setMeasurePolicy, columnPolicy);
        y10.u(composer, setLocalMap, localMap);
        u3 setCompositeKey = te.f;
        if (composer.M || !su.h(composer.H(), compositeKey)) {
            r6.l(compositeKey, composer, compositeKey, setCompositeKey);
        }
        content.f(new gi0(composer), composer, 0);
        composer.R(2058660585);
        // Example: startThreshold 30 shows "开始充电阈值: 30%" (start charging threshold) and passes 30
        // with the range 5..60.
        int start = this.startThreshold;
        yo0.b("开始充电阈值: " + start + "%", androidx.compose.foundation.layout.b.f(f00.a, 0.0F, 0.0F, 0.0F, 4, 7), ru.b(4285887861L), m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3504, 131056);
        sc startRange = new sc(5.0F, 60.0F);
        hi0 startColors = a2.l(ru.b(4280391411L), ru.b(4280391411L), composer);
        i00 startPadding = androidx.compose.foundation.layout.b.f(f00.a, 0.0F, 0.0F, 0.0F, 16, 7);
        composer.Q(20471754);
        pq onStart = this.onStartThreshold;
        boolean startChanged = composer.f(onStart);
        Object startHandler = composer.H();
        x7 emptySlot = xe.a;
        // Reuse the remembered change handler unless the callback changed
        if (startChanged || startHandler == emptySlot) {
            // The int 1 goes in with onStart; the stop handler passes 2 instead.
            startHandler = new SliderChangeHandler(onStart, 1);
            composer.Z(startHandler);
        }
        pq startCallback = (pq) startHandler;
        composer.q(false);
        yi0.a(start, startCallback, startPadding, false, startRange, 55, startColors, null, composer, 196992, 328);
        int stop = this.stopThreshold;
        yo0.b("停止充电阈值: " + stop + "%", androidx.compose.foundation.layout.b.f(f00.a, 0.0F, 0.0F, 0.0F, 4, 7), ru.b(4285887861L), m30.n(14), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3504, 131056);
        composer.Q(20500457);
        pq onStop = this.onStopThreshold;
        boolean stopChanged = composer.f(onStop);
        Object stopHandler = composer.H();
        // The handler is also rebuilt when the slot read by composer.H() still holds xe.a;
        // composer.Z then stores the new handler so later passes read it back.
        if (stopChanged || stopHandler == emptySlot) {
            stopHandler = new SliderChangeHandler(onStop, 2);
            composer.Z(stopHandler);
        }
        pq stopCallback = (pq) stopHandler;
        composer.q(false);
        // Unlike the start control, this one passes null instead of a padding modifier and uses
        // different flag ints (196608/332 instead of 196992/328). Its colours are built inline
        // from the same colour value.
        yi0.a(stop, stopCallback, null, false, new sc(40.0F, 95.0F), 55, a2.l(ru.b(4280391411L), ru.b(4280391411L), composer), null, composer, 196608, 332);
        // The note uses font size 12, smaller than the 14 used by the labels.
        yo0.b("说明: 电量低于开始阈值时自动开始充电，高于停止阈值时自动停止充电。充电管理在后台服务中运行，即使关闭此界面也会继续工作。", androidx.compose.foundation.layout.b.f(f00.a, 0.0F, spacing, 0.0F, 0.0F, 13), ru.b(4285887861L), m30.n(12), null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3510, 131056);
        r6.n(composer, false, true, false, false);
        return tr0.a;
    }
}

package com.tellelix.server;

import androidx.compose.foundation.a;
import androidx.compose.foundation.layout.HorizontalAlignElement;
import androidx.compose.foundation.layout.b;
import androidx.compose.foundation.layout.c;

import unnamed.a2;
import unnamed.cd;
import unnamed.cf;
import unnamed.f00;
import unnamed.f9;
import unnamed.fv0;
import unnamed.gi0;
import unnamed.i00;
import unnamed.iq;
import unnamed.ja;
import unnamed.k7;
import unnamed.m30;
import unnamed.m7;
import unnamed.mf;
import unnamed.nq;
import unnamed.nz;
import unnamed.oe;
import unnamed.oh;
import unnamed.p70;
import unnamed.qd;
import unnamed.r6;
import unnamed.rq;
import unnamed.ru;
import unnamed.su;
import unnamed.td0;
import unnamed.te;
import unnamed.tr0;
import unnamed.u3;
import unnamed.ue;
import unnamed.y10;
import unnamed.yd0;
import unnamed.yo0;

/**
 * Compose body of the USB status card: a title row with a connect icon button, a status dot and
 * text, the device type when connected, then the permission or action buttons or a hint. Output
 * depends only on the two flags and the callbacks given to the constructor.
 */
public final class UsbStatusContent implements rq {
    public final boolean connected;
    public final nq content;
    public final boolean hasPermission;
    public final ActivityActionCallback onConnectClick;
    public final ActivityActionCallback onOpenSettingsClick;
    public final ActivityActionCallback onRequestPermissionClick;

    public UsbStatusContent(boolean connected, boolean hasPermission, nq content, ActivityActionCallback onConnectClick, ActivityActionCallback onRequestPermissionClick, ActivityActionCallback onOpenSettingsClick) {
        this.connected = connected;
        this.hasPermission = hasPermission;
        this.content = content;
        this.onConnectClick = onConnectClick;
        this.onRequestPermissionClick = onRequestPermissionClick;
        this.onOpenSettingsClick = onOpenSettingsClick;
    }

    @Override // unnamed.rq
    public final Object g(Object obj, Object obj2) {
        cf composer = (cf) obj;
        // Nothing changed and the composer can skip (the masked changed bits equal 2), so the
        // previous output is reused and no layout below runs.
        if ((((Number) obj2).intValue() & 11) == 2 && composer.y()) {
            composer.L();
            return tr0.a;
        }
        i00 columnModifier = b.c(f00.a, 16);
        boolean connected = this.connected;
        boolean hasPermission = this.hasPermission;
        nq content = this.content;
        ActivityActionCallback onConnectClick = this.onConnectClick;
        ActivityActionCallback onRequestPermissionClick = this.onRequestPermissionClick;
        ActivityActionCallback onOpenSettingsClick = this.onOpenSettingsClick;
        // Outer column: title row, status row, device info and actions
        composer.R(-483455358);
        a2 arrangement = m7.a;
        nz columnPolicy = qd.a(a2.n, composer);
        composer.R(-1323940314);
        int columnKeyHash = composer.N;
        p70 columnLocals = composer.m();
        ue.c.getClass();
        mf nodeFactory = te.b;
        oe columnContent = su.M(columnModifier);
        composer.T();
        // M is set while inserting new nodes, so a node is created from the factory; otherwise the
        // existing node is reused.
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        u3 setPolicy = te.e;
        y10.u(composer, setPolicy, columnPolicy);
        u3 setLocals = te.d;
        y10.u(composer, setLocals, columnLocals);
        u3 setKeyHash = te.f;
        // The key hash is written only on insert or when the stored value differs, so unchanged
        // recompositions do no extra writes.
        if (composer.M || !su.h(composer.H(), Integer.valueOf(columnKeyHash))) {
            r6.l(columnKeyHash, composer, columnKeyHash, setKeyHash);
        }
        r6.k(0, columnContent, new gi0(composer), composer, 2058660585);
        i00 titleRowModifier = c.b(f00.a, 1.0f);
        k7 titleArrangement = m7.e;
        composer.R(693286680);
        nz titleRowPolicy = yd0.a(titleArrangement, composer);
        composer.R(-1323940314);
        int titleRowKeyHash = composer.N;
        p70 titleRowLocals = composer.m();
        oe titleRowContent = su.M(titleRowModifier);
        composer.T();
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        y10.u(composer, setPolicy, titleRowPolicy);
        y10.u(composer, setLocals, titleRowLocals);
        if (composer.M || !su.h(composer.H(), Integer.valueOf(titleRowKeyHash))) {
            r6.l(titleRowKeyHash, composer, titleRowKeyHash, setKeyHash);
        }
        r6.k(0, titleRowContent, new gi0(composer), composer, 2058660585);
        yo0.b("USB连接状态", null, 0L, m30.n(18), iq.i, 0L, null, 0L, 0, false, 0, 0, null, composer, 199686, 131030);
        i00 iconButtonModifier = c.g(f00.a, 32);
        oe iconButtonContent = ComposableSingletons.iconButtonContent;
        // The title row's icon button fires onConnectClick; it is not tied to the permission
        // state.
        fv0.i(onConnectClick, iconButtonModifier, false, null, iconButtonContent, composer, 196656);
        // Closes the title row opened above; every row opened here must be closed in the same
        // order before the next sibling.
        r6.n(composer, false, true, false, false);
        y10.b(composer, c.c(f00.a, 8));
        i00 statusRowModifier = b.e(f00.a, 0.0f, 4, 1);
        composer.R(693286680);
        a2 rowArrangement = m7.a;
        nz statusRowPolicy = yd0.a(rowArrangement, composer);
        composer.R(-1323940314);
        int statusRowKeyHash = composer.N;
        p70 statusRowLocals = composer.m();
        oe statusRowContent = su.M(statusRowModifier);
        composer.T();
        if (composer.M) {
            composer.l(nodeFactory);
        } else {
            composer.c0();
        }
        y10.u(composer, setPolicy, statusRowPolicy);
        y10.u(composer, setLocals, statusRowLocals);
        if (composer.M || !su.h(composer.H(), Integer.valueOf(statusRowKeyHash))) {
            r6.l(statusRowKeyHash, composer, statusRowKeyHash, setKeyHash);
        }
        r6.k(0, statusRowContent, new gi0(composer), composer, 2058660585);
        i00 indicatorModifier = c.g(f00.a, 12);
        // The dot colour is picked from connected alone, with one cd colour for each state.
        f9.a(a.a(indicatorModifier, connected ? cd.f : cd.e, td0.a), composer, 0);
        y10.b(composer, c.j(f00.a, 8));
        yo0.b(connected ? "USB设备已连接" : "USB设备未连接", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 131070);
        r6.n(composer, false, true, false, false);
        // Conditional group: it is closed by q(false) even when connected is false, so the group
        // structure stays the same across recompositions.
        composer.Q(686202751);
        if (connected) {
            i00 deviceRowModifier = b.e(f00.a, 0.0f, 4, 1);
            composer.R(693286680);
            nz deviceRowPolicy = yd0.a(rowArrangement, composer);
            composer.R(-1323940314);
            int deviceRowKeyHash = composer.N;
            p70 deviceRowLocals = composer.m();
            oe deviceRowContent = su.M(deviceRowModifier);
            composer.T();
            if (composer.M) {
                composer.l(nodeFactory);
            } else {
                composer.c0();
            }
            y10.u(composer, setPolicy, deviceRowPolicy);
            y10.u(composer, setLocals, deviceRowLocals);
            if (composer.M || !su.h(composer.H(), Integer.valueOf(deviceRowKeyHash))) {
                r6.l(deviceRowKeyHash, composer, deviceRowKeyHash, setKeyHash);
            }
            r6.k(0, deviceRowContent, new gi0(composer), composer, 2058660585);
            y10.b(composer, c.j(f00.a, 20));
            UsbDeviceManager usbDeviceManager = UsbDeviceManager.instance;
            // Reads the static instance, not a field of this class; when it is null the fallback
            // text is shown instead of a device type.
            String deviceTypeText = "设备类型: ".concat(usbDeviceManager != null ? usbDeviceManager.getDeviceType() : "未知");
            long deviceTypeSize = m30.n(14);
            yo0.b(deviceTypeText, null, cd.c, deviceTypeSize, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3456, 131058);
            r6.n(composer, false, true, false, false);
        }
        composer.q(false);
        y10.b(composer, c.c(f00.a, 16));
        composer.Q(686224736);
        // The permission button appears only when a device is connected without permission. It
        // fires content, not one of the three named callbacks.
        if (connected && !hasPermission) {
            oh.a(content, new HorizontalAlignElement(a2.o), false, null, ja.a(ru.b(4283215696L), composer), null, null, null, ComposableSingletons.permissionButtonContent, composer, 805306368, 492);
            y10.b(composer, c.c(f00.a, 16));
        }
        composer.q(false);
        // Both action buttons need connected and hasPermission. Every other case falls to the
        // hint, so connected-without-permission shows the permission button and a hint.
        if (connected && hasPermission) {
            composer.Q(-201246376);
            i00 buttonRowModifier = c.b(f00.a, 1.0f);
            k7 buttonArrangement = m7.d;
            composer.R(693286680);
            nz buttonRowPolicy = yd0.a(buttonArrangement, composer);
            composer.R(-1323940314);
            int buttonRowKeyHash = composer.N;
            p70 buttonRowLocals = composer.m();
            oe buttonRowContent = su.M(buttonRowModifier);
            composer.T();
            if (composer.M) {
                composer.l(nodeFactory);
            } else {
                composer.c0();
            }
            y10.u(composer, setPolicy, buttonRowPolicy);
            y10.u(composer, setLocals, buttonRowLocals);
            if (composer.M || !su.h(composer.H(), Integer.valueOf(buttonRowKeyHash))) {
                r6.l(buttonRowKeyHash, composer, buttonRowKeyHash, setKeyHash);
            }
            r6.k(0, buttonRowContent, new gi0(composer), composer, 2058660585);
            oh.a(onRequestPermissionClick, null, false, null, ja.a(ru.b(4278430196L), composer), null, null, null, ComposableSingletons.primaryButtonContent, composer, 805306368, 494);
            oh.a(onOpenSettingsClick, null, false, null, ja.a(ru.b(4278430196L), composer), null, null, null, ComposableSingletons.secondaryButtonContent, composer, 805306368, 494);
            r6.n(composer, false, true, false, false);
            composer.q(false);
        } else {
            composer.Q(-200332868);
            // The permission hint is used only when connected without permission; not being
            // connected always gives the connect hint.
            String hint = (connected && !hasPermission) ? "请先申请USB访问权限" : "请先连接USB设备";
            long hintColor = cd.c;
            long hintSize = m30.n(14);
            i00 hintModifier = b.e(f00.a, 0.0f, 8, 1);
            yo0.b(hint, hintModifier, hintColor, hintSize, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3504, 131056);
            composer.q(false);
        }
        // Closes the outer column opened at the top of this method.
        r6.n(composer, false, true, false, false);
        return tr0.a;
    }
}

/*
 * Draws a refresh icon labelled "刷新" (refresh) in a fixed colour, building its vector image only
 * once. The image is cached in the static field i40.a, so the first drawing pass builds it from
 * path nodes and later passes reuse it. The draw is skipped entirely when the changed flags and
 * composer.y() allow it.
 */
package com.tellelix.server;

import java.util.ArrayList;

import unnamed.a70;
import unnamed.b70;
import unnamed.c70;
import unnamed.cd;
import unnamed.cf;
import unnamed.e70;
import unnamed.f70;
import unnamed.g70;
import unnamed.h70;
import unnamed.i40;
import unnamed.i70;
import unnamed.ms0;
import unnamed.nk0;
import unnamed.rq;
import unnamed.rs;
import unnamed.ru;
import unnamed.tr0;
import unnamed.ts;
import unnamed.us;
import unnamed.z60;

public final class RefreshIcon implements rq {
    public static final RefreshIcon instance = new RefreshIcon();

    @Override // unnamed.rq
    public final Object g(Object composerArg, Object changedArg) {
        cf composer = (cf) composerArg;
        // Masking with 11 keeps bits 0, 1 and 3, and a result of exactly 2 together with
        // composer.y() skips drawing. Example: changed 2 may skip, while changed 3 always draws.
        if ((((Number) changedArg).intValue() & 11) == 2 && composer.y()) {
            composer.L();
        } else {
            us icon = i40.a;
            // Build the "Filled.Refresh" vector once and cache it
            if (icon == null) {
                ts builder = new ts("Filled.Refresh");
                int defaultFillType = ms0.a;
                nk0 fill = new nk0(cd.b);
                // Capacity 32 leaves headroom; fifteen nodes are added below.
                ArrayList pathNodes = new ArrayList(32);
                pathNodes.add(new c70(17.65f, 6.35f));
                pathNodes.add(new a70(16.2f, 4.9f, 14.21f, 4.0f, 12.0f, 4.0f));
                pathNodes.add(new e70(-4.42f, 0.0f, -7.99f, 3.58f, -7.99f, 8.0f));
                pathNodes.add(new h70(3.57f, 8.0f, 7.99f, 8.0f));
                pathNodes.add(new e70(3.73f, 0.0f, 6.84f, -2.55f, 7.73f, -6.0f));
                pathNodes.add(new f70(-2.08f));
                pathNodes.add(new e70(-0.82f, 2.33f, -3.04f, 4.0f, -5.65f, 4.0f));
                pathNodes.add(new e70(-3.31f, 0.0f, -6.0f, -2.69f, -6.0f, -6.0f));
                pathNodes.add(new h70(2.69f, -6.0f, 6.0f, -6.0f));
                pathNodes.add(new e70(1.66f, 0.0f, 3.14f, 0.69f, 4.22f, 1.78f));
                pathNodes.add(new b70(13.0f, 11.0f));
                pathNodes.add(new f70(7.0f));
                pathNodes.add(new i70(4));
                pathNodes.add(new g70(-2.35f, 2.35f));
                pathNodes.add(z60.b);
                ts.a(builder, pathNodes, fill);
                icon = builder.b();
                // The icon is stored before use, so later calls skip the build.
                i40.a = icon;
            }
            rs.a(icon, "刷新", null, ru.b(4280391411L), composer, 3120, 4);
        }
        return tr0.a;
    }
}

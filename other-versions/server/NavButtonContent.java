/*
 * Supplies the text content of seven buttons as shared singletons, each fixed to one variant that
 * picks its label. Every variant follows the same path: cast the scope, read the changed flags,
 * and either call composer.L and return when those flags and composer.y() allow it, or emit a
 * single text in colour cd.d. Only variant 0 adds a padding modifier around its label. Several
 * variants share text: 1 and 4 both say "home", and 2 and 5 both say "recents".
 */
package com.tellelix.server;

import unnamed.cd;
import unnamed.cf;
import unnamed.f00;
import unnamed.sq;
import unnamed.su;
import unnamed.tr0;
import unnamed.yo0;
import unnamed.zd0;

public final class NavButtonContent implements sq {
    /**
     * Fixed at construction; 0 to 5 select their own cases, and every other value, 6 included,
     * falls to the default branch.
     */
    public final int variant;
    public static final NavButtonContent exitAppButton = new NavButtonContent(0);
    public static final NavButtonContent homeButton = new NavButtonContent(1);
    public static final NavButtonContent recentsButton = new NavButtonContent(2);
    public static final NavButtonContent usbPermissionButton = new NavButtonContent(3);
    public static final NavButtonContent homeKeyButton = new NavButtonContent(4);
    public static final NavButtonContent recentsKeyButton = new NavButtonContent(5);
    public static final NavButtonContent settingsPermissionButton = new NavButtonContent(6);

    /**
     * The constructor is public, so callers may create more instances, but any variant outside 0
     * to 5 draws the settings text.
     */
    public NavButtonContent(int variant) {
        this.variant = variant;
    }

    @Override // unnamed.sq
    public final Object f(Object scopeArg, Object composerArg, Object changedArg) {
        switch (this.variant) {
            case 0: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                // Masking with 81 keeps bits 0, 4 and 6, and the label is skipped only when the
                // result is exactly 16 and composer.y() returns true. Example: changed 16 gives 16
                // and may skip, while changed 17 gives 17 and always draws.
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                // "退出应用" means exit app; only this label passes the b.d(f00.a, 8, 4) modifier, and
                // its flag ints (438/131064) differ from the rest (390/131066).
                yo0.b("退出应用", androidx.compose.foundation.layout.b.d(f00.a, 8, 4), cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 438, 131064);
                return tr0.a;
            }
            case 1: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                // Same output as variant 4; both render "home".
                yo0.b("home", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
                return tr0.a;
            }
            case 2: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                // Same output as variant 5; both render "recents".
                yo0.b("recents", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
                return tr0.a;
            }
            case 3: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                // "申请USB访问权限" means request USB access permission.
                yo0.b("申请USB访问权限", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
                return tr0.a;
            }
            case 4: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                // Duplicate of variant 1's label and arguments.
                yo0.b("home", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
                return tr0.a;
            }
            case 5: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                yo0.b("recents", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
                return tr0.a;
            }
            default: {
                zd0 rowScope = (zd0) scopeArg;
                cf composer = (cf) composerArg;
                int changed = ((Number) changedArg).intValue();
                su.n(rowScope, "$this$Button");
                if ((changed & 81) == 16 && composer.y()) {
                    composer.L();
                    return tr0.a;
                }
                // "前往设置授予权限" means go to settings to grant permission; any unlisted variant
                // reaches this text too.
                yo0.b("前往设置授予权限", null, cd.d, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 131066);
                return tr0.a;
            }
        }
    }
}

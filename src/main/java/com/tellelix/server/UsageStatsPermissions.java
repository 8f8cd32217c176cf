package com.tellelix.server;

import android.app.AppOpsManager;

public abstract class UsageStatsPermissions {
    /**
     * Returns the app-op mode for usage-stats access without throwing.
     */
    public static int checkUsageStatsOp(AppOpsManager appOpsManager, int uid, String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow("android:get_usage_stats", uid, packageName);
    }
}

package com.tellelix.server;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.activity.result.ActivityResultLauncher;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * Permission steps chosen by actionId. Most steps end with finishCurrent and processNext so the
 * next queued permission runs.
 */
public final class PermissionActions implements Function0 {
    public final int actionId;
    public final PermissionManager permissionManager;

    public PermissionActions(PermissionManager permissionManager, int actionId) {
        this.actionId = actionId;
        this.permissionManager = permissionManager;
    }

    @Override
    public final Object invoke() {
        switch (this.actionId) {
            case 0:
                // Below API 29 the overlay step counts as granted without checking.
                if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(this.permissionManager.activity)) {
                    this.permissionManager.finishCurrent(true);
                    this.permissionManager.processNext();
                } else {
                    this.permissionManager.openOverlaySettings();
                }
                break;
            case 1:
                try {
                    Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    ActivityResultLauncher launcher = this.permissionManager.permissionLauncher;
                    if (launcher == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("permissionLauncher");
                        throw null;
                    }
                    launcher.launch(intent);
                    // The follow-up task is posted to the main looper 500 ms after the
                    // usage-access settings are launched.
                    new Handler(Looper.getMainLooper()).postDelayed(new DialogTaskRunnable(this.permissionManager, 0), 500L);
                    break;
                } catch (Exception e) {
                    this.permissionManager.finishCurrent(false);
                    this.permissionManager.processNext();
                    break;
                }
            case 2:
                Intrinsics.checkNotNullParameter(this.permissionManager, "this$0");
                this.permissionManager.openOverlaySettings();
                break;
            case 3:
                PermissionManager permissionManager = this.permissionManager;
                // While requesting is true, nothing happens. It is set before launch and cleared
                // on failure or when the launcher returns, so the battery request cannot be launched twice at once.
                if (!permissionManager.requesting) {
                    if (permissionManager.isBatteryOptimizationIgnored()) {
                        this.permissionManager.finishCurrent(true);
                        this.permissionManager.processNext();
                        break;
                    } else {
                        try {
                            Intent intent2 = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            intent2.setData(Uri.parse("package:" + this.permissionManager.activity.getPackageName()));
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            this.permissionManager.requesting = true;
                            ActivityResultLauncher launcher2 = this.permissionManager.permissionLauncher;
                            if (launcher2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("permissionLauncher");
                                throw null;
                            }
                            launcher2.launch(intent2);
                            break;
                        } catch (Exception e) {
                            this.permissionManager.requesting = false;
                            this.permissionManager.finishCurrent(false);
                            this.permissionManager.processNext();
                            break;
                        }
                    }
                }
                break;
            case 4:
                Intrinsics.checkNotNullParameter(this.permissionManager, "this$0");
                // POST_NOTIFICATIONS is requested only from API 33. Older versions mark the step
                // granted, but unlike other steps processNext is not called here.
                if (Build.VERSION.SDK_INT >= 33) {
                    ActivityCompat.requestPermissions(this.permissionManager.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1003);
                    break;
                } else {
                    this.permissionManager.finishCurrent(true);
                    break;
                }
            case 5:
                Intrinsics.checkNotNullParameter(this.permissionManager, "this$0");
                // Request only the Bluetooth permissions not yet granted
                ArrayList<String> missing = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(this.permissionManager.activity, "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
                    missing.add("android.permission.BLUETOOTH");
                }
                if (ContextCompat.checkSelfPermission(this.permissionManager.activity, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED) {
                    missing.add("android.permission.BLUETOOTH_ADMIN");
                }
                // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked only from API 31.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(this.permissionManager.activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.BLUETOOTH_CONNECT");
                    }
                    if (ContextCompat.checkSelfPermission(this.permissionManager.activity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                        missing.add("android.permission.BLUETOOTH_SCAN");
                    }
                }
                // When nothing is missing, no request is made and the step is neither finished nor
                // advanced here. Request codes: 1001 for Bluetooth, 1002 for location, 1003 for
                // notifications.
                if (!missing.isEmpty()) {
                    String[] array = missing.toArray(new String[0]);
                    ActivityCompat.requestPermissions(this.permissionManager.activity, array, 1001);
                    break;
                }
                break;
            default:
                ActivityCompat.requestPermissions(this.permissionManager.activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1002);
                break;
        }
        return Unit.INSTANCE;
    }
}

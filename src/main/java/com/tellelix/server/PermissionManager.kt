/*
 * Walks a queue of permission requests one at a time for the hosting activity. For each permission
 * that is still missing it shows a non-cancelable dialog, then opens the matching settings screen.
 * Call registerLauncher first: every settings screen is opened through permissionLauncher, and its
 * result callback is what re-enters processNext. processNext keeps a single pendingRequest and
 * skips requests that are already granted. When the queue runs out it checks allGranted and
 * refreshes the listeners. finishCurrent and a return from a settings screen both clear state and
 * resume the same loop.
 */
package com.tellelix.server

import android.Manifest
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.LinkedList

/**
 * 权限管理器，处理应用所需的各项权限申请
 */
class PermissionManager(@JvmField val activity: ComponentActivity) {
    // 普通对话框
    var dialog: AlertDialog? = null
    // 权限请求队列
    val requestQueue = LinkedList<PermissionRequest>()
    // 当前正在处理的权限请求
    private var pendingRequest: PermissionRequest? = null
    // 权限刷新监听器列表
    val listeners = mutableListOf<UpdateCallback>()
    // 权限请求启动器
    lateinit var permissionLauncher: ActivityResultLauncher<Intent>
    // 是否正在请求权限
    @JvmField var requesting = false

    /**
     * 注册权限请求启动器
     */
    fun registerLauncher() {
        // AndroidX requires this registration before the activity is started, so it belongs early
        // in the activity's setup. Any launch before this call throws, because the lateinit
        // permissionLauncher is still unset.
        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // 从设置页返回后重新检查当前权限
            requesting = false
            processNext()
        }
    }

    /**
     * 通知所有监听器刷新
     */
    fun notifyRefresh() {
        // Callbacks run in list order over the live mutable list, with no copy and no locking.
        listeners.forEach { it.triggerRefresh() }
    }

    /**
     * 处理队列中的下一个权限请求
     */
    fun processNext() {
        // 如果当前没有待处理请求，从队列中取出一个
        if (pendingRequest == null) {
            // A request stays pending across settings visits. A new one is polled only after the
            // previous one has been cleared to null.
            pendingRequest = if (requestQueue.isNotEmpty()) requestQueue.poll() else null
        }
        pendingRequest ?: run {
            // 没有待处理请求，检查全部权限并通知界面刷新
            allGranted()
            notifyRefresh()
            return
        }
        // 根据权限类型处理
        when (pendingRequest!!.type.ordinal) {
            PermissionType.USAGE_STATS.ordinal -> {
                // 使用情况访问权限
                if (!isUsageStatsGranted(activity)) {
                    showDialog(pendingRequest!!) {
                        permissionLauncher.launch(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    }
                } else {
                    // A granted permission clears the slot and recurses. Consecutive granted
                    // requests are therefore skipped within one call, and the stack grows by one
                    // frame per skipped request.
                    pendingRequest = null
                    processNext()
                }
            }
            PermissionType.OVERLAY.ordinal -> {
                // 悬浮窗权限
                if (!Settings.canDrawOverlays(activity)) {
                    showDialog(pendingRequest!!) { openOverlaySettings() }
                } else {
                    pendingRequest = null
                    processNext()
                }
            }
            PermissionType.BATTERY_OPTIMIZATION.ordinal -> {
                // 电池优化白名单
                if (!isBatteryOptimizationIgnored()) {
                    if (!isBatteryOptimizationIgnored()) {
                        showDialog(pendingRequest!!) {
                            // The request-ignore action needs the package URI to target this app.
                            permissionLauncher.launch(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + activity.packageName)
                                )
                            )
                        }
                    } else finishCurrent(true)
                } else {
                    pendingRequest = null
                    processNext()
                }
            }
            // Below API 33 (TIRAMISU) this request counts as granted and is skipped. Otherwise the
            // user is sent to the app details page instead of getting a runtime prompt.
            PermissionType.NOTIFICATION.ordinal -> {
                // 安卓13及以上版本需要请求通知权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    showDialog(pendingRequest!!) {
                        permissionLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                    }
                } else {
                    pendingRequest = null
                    processNext()
                }
            }
            PermissionType.BLUETOOTH.ordinal -> {
                // 安卓12及以上版本需要请求蓝牙权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermissions()) {
                    showDialog(pendingRequest!!) {
                        permissionLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                    }
                } else {
                    pendingRequest = null
                    processNext()
                }
            }
            5 -> {
                // 位置权限
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showDialog(pendingRequest!!) {
                        permissionLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                    }
                } else {
                    pendingRequest = null
                    processNext()
                }
            }
            7 -> {
            }
            9 -> {
                // 安卓10及以上版本的悬浮窗权限
                if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) !Settings.canDrawOverlays(activity) else false) {
                    showDialog(pendingRequest!!) { openOverlaySettings() }
                } else {
                    pendingRequest = null
                    processNext()
                }
            }
            else -> {
                pendingRequest = null
                processNext()
            }
        }
    }

    /**
     * 显示权限请求对话框
     * @param request 权限请求对象
     * @param onConfirm 用户确认后的操作
     */
    private fun showDialog(request: PermissionRequest, onConfirm: () -> Unit) {
        // 电池优化已忽略时直接完成
        if (request.type == PermissionType.BATTERY_OPTIMIZATION && isBatteryOptimizationIgnored()) {
            finishCurrent(true)
            return
        }
        // 关闭现有对话框
        dialog?.dismiss()
        // 显示权限请求对话框
        this.dialog = AlertDialog.Builder(activity)
            .setTitle(request.title)
            .setMessage(request.description)
            .setPositiveButton("去设置", OpenSettingsClickListener(onConfirm))
            .setCancelable(false)
            .create()
        // setCancelable(false) blocks back-press dismissal, so the only way out of the dialog is
        // its single button, which wraps onConfirm in OpenSettingsClickListener.
        dialog?.show()
    }

    /**
     * 完成当前权限请求处理
     * @param success 权限是否成功授予
     */
    fun finishCurrent(success: Boolean) {
        // The dialog is closed and listeners are refreshed only on success with a pending request;
        // on failure an open dialog stays up.
        if (success && pendingRequest != null) {
            // 关闭对话框并通知刷新
            dialog?.dismiss()
            dialog = null
            notifyRefresh()
        }
        // 清空当前请求并处理下一个
        pendingRequest = null
        // Posting defers processNext until the current call stack (often processNext → showDialog
        // → finishCurrent) has unwound, rather than re-entering it.
        Handler(Looper.getMainLooper()).post {
            processNext()
        }
    }

    companion object {
        /**
         * 检查使用统计权限是否已授予
         * @param context 上下文
         * @return 权限是否已授予
         */
        fun isUsageStatsGranted(context: Context): Boolean {
            // A missing or unexpected system service counts as not granted.
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
                ?: return false
            // API 29 and later go through UsageStatsPermissions; earlier versions use the string op name.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                UsageStatsPermissions.checkUsageStatsOp(appOps, Process.myUid(), context.packageName)
            } else {
                appOps.checkOpNoThrow(
                    "android:get_usage_stats", Process.myUid(), context.packageName
                )
            }
            // Every mode other than MODE_ALLOWED, MODE_DEFAULT included, counts as not granted.
            return mode == AppOpsManager.MODE_ALLOWED
        }
    }

    /**
     * 打开悬浮窗权限设置页面
     */
    fun openOverlaySettings() {
        // Fallback chain: first the overlay-specific screen if an activity resolves it; otherwise
        // app details with a hint toast; if that throws, general settings with a toast; if even
        // that throws, the request is dropped.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:" + activity.packageName)
            try {
                val overlayIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.packageName)
                )
                // A null result means no activity handles the overlay action on this device, so
                // the app details page is used instead.
                if (overlayIntent.resolveActivity(activity.packageManager) != null) {
                    permissionLauncher.launch(overlayIntent)
                    return
                }
            } catch (e: Exception) {
            }
            // Reached when the overlay screen could not be resolved or its launch threw.
            Toast.makeText(
                activity,
                "请在应用权限中找到'显示在其他应用上'或'悬浮窗'选项并开启",
                Toast.LENGTH_LONG
            ).show()
            permissionLauncher.launch(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_SETTINGS)
                Toast.makeText(
                    activity,
                    "请找到'应用'→'" + activity.applicationInfo.loadLabel(activity.packageManager) + "'→'悬浮窗权限'并开启",
                    Toast.LENGTH_LONG
                ).show()
                permissionLauncher.launch(intent)
            } catch (e: Exception) {
                // Reached only when no settings page could be opened; the current request is
                // abandoned and the queue continues.
                finishCurrent(false)
                processNext()
            }
        }
    }

    /** 申请尚未授予的蓝牙权限 */
    fun requestBluetoothPermissions() {
        PermissionActions(this, 5).invoke()
    }

    /** 申请通知权限（Android 13 起） */
    fun requestNotificationPermission() {
        PermissionActions(this, 4).invoke()
    }

    /** 申请忽略电池优化 */
    fun requestBatteryOptimizationExemption() {
        PermissionActions(this, 3).invoke()
    }

    /** 打开本应用的详情设置页 */
    fun openAppSettings() {
        // Launching through permissionLauncher means that returning from this page also runs
        // processNext.
        permissionLauncher.launch(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        )
    }

    /**
     * 检查所有权限是否已授予
     * @return 是否全部已授予
     */
    fun allGranted(): Boolean {
        // Only Bluetooth, notification and battery exemption feed the result. Usage stats, overlay
        // and location are not checked here.
        val bluetoothGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasBluetoothPermissions()
        } else true
        val notificationGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
        } else true
        val batteryOptimized = isBatteryOptimizationIgnored()
        return bluetoothGranted && notificationGranted && batteryOptimized
    }

    /**
     * 检查是否设置了电池优化白名单
     * @return 是否已加入白名单
     */
    fun isBatteryOptimizationIgnored(): Boolean {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when this package is on the system's battery-optimization exemption list.
        return powerManager.isIgnoringBatteryOptimizations(activity.packageName)
    }

    /**
     * 检查是否已授予蓝牙权限
     * @return 是否已授予蓝牙相关权限
     */
    fun hasBluetoothPermissions(): Boolean {
        // Legacy BLUETOOTH and BLUETOOTH_ADMIN are required on every version. From API 31, CONNECT
        // and SCAN must also be granted: on API 33, for example, CONNECT granted but SCAN denied
        // gives false.
        val bluetoothGranted = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.BLUETOOTH
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.BLUETOOTH_ADMIN
                ) == PackageManager.PERMISSION_GRANTED
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothGranted &&
                    ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
        } else bluetoothGranted
    }
}

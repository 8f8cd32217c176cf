/*
 * Hosts the configuration screen: it loads stored connection and charge-control settings, queues
 * Bluetooth, notification and battery-optimization permission requests, and draws
 * NotificationContent with Compose. State comes in two forms: mutableStateOf holders that Compose
 * observes, and plain fields that reach the screen only when setupComposableView sets the content
 * again, which refreshPermissionStatus does as its last step. onCreate has to build the managers
 * in a fixed order, because the refresh methods read bluetoothConnectionManager and
 * usbDeviceManager. While the foreground service runs, the countdown, battery and enable values
 * come from the service's status map. Otherwise they come from the system battery intent and the
 * stored preferences. Commands go out over Bluetooth, or over USB on a worker thread, depending on
 * connectionMode.
 */
package com.tellelix.server

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import java.util.Timer

/**
 * 配置界面 Activity
 *
 * 负责：蓝牙/USB 配置、电源管理设置、设备连接管理。
 */
class NotificationActivity : ComponentActivity(), ConnectionListener, UpdateCallback {

    // === 权限管理器 ===
    internal lateinit var permissionManager: PermissionManager

    // === 蓝牙连接管理器 ===
    internal lateinit var bluetoothConnectionManager: BluetoothConnectionManager

    // === USB 设备管理器 ===
    private lateinit var usbDeviceManager: UsbDeviceManager

    // === 设置持久化 ===
    private lateinit var settingsManager: SettingsStore

    // 连接方式（蓝牙/USB）
    internal var connectionMode: ConnectionType = ConnectionType.BLUETOOTH

    // === UI 控制变量（界面通过 setupComposableView 重新设置内容来刷新） ===

    // 蓝牙权限与连接状态
    private var hasBluetoothPermission = false
    /**
     * Copied from bluetoothConnectionManager only while Bluetooth permission is held, so without
     * permission it stays DISCONNECTED.
     */
    private var connectionState: ConnectionState = ConnectionState.DISCONNECTED

    // 通知权限
    private var hasNotificationPermission = false

    // 电源优化状态
    private var batteryOptimizationExempt = false

    // 后台服务运行状态
    private var isServiceRunning = false

    // USB 权限与连接状态
    private val usbPermissionState = mutableStateOf(false)
    /**
     * Read by the USB listener overrides below as well as by the UI, so UsbDeviceManager and this
     * screen share one value.
     */
    private val usbDeviceConnected = mutableStateOf(false)
    private val usbDevice = mutableStateOf<UsbDevice?>(null)

    // 后台线程与定时器引用，Activity 销毁时清理
    private var workerThread: Thread? = null
    /**
     * Only one timer is kept; startChargeStateTimer cancels the previous one before it makes a new
     * one.
     */
    private var timer: Timer? = null

    // 网络命令发送器
    private val commandSender: NetworkHelper = NetworkHelper.getNetworkHelper()

    // 应用版本号
    private val appVersion = mutableStateOf("")

    // 状态文本
    private val statusText = mutableStateOf("")

    /**
     * 加载充电控制设置
     */
    private fun loadChargeSettings() {
        // Called from onCreate after construction, so the holders declared below are already
        // initialised. The preference defaults match their initial values: disabled, 20 and 80.
        chargeControlEnabled.value = settingsManager.prefs.getBoolean("charge_control_enabled", false)
        startChargeThreshold.value = settingsManager.prefs.getInt("start_charge_threshold", 20)
        stopChargeThreshold.value = settingsManager.prefs.getInt("stop_charge_threshold", 80)
    }

    // 充电控制开关与阈值
    private val chargeControlEnabled = mutableStateOf(false)
    private val startChargeThreshold = mutableStateOf(20)
    private val stopChargeThreshold = mutableStateOf(80)

    // 电池状态
    private val batteryLevel = mutableStateOf(0)
    private val isCharging = mutableStateOf(false)

    // 充电状态轮询倒计时
    internal val DEFAULT_COUNTDOWN = 60
    /**
     * Internal, like DEFAULT_COUNTDOWN, so other code in the module can read and set it. Each
     * restore path resets it to 60 or to the service's value.
     */
    internal val countdownSeconds = mutableStateOf(0)
    /**
     * Once true, restoreCountdownFromService stops adopting the service's enable flag and keeps
     * the local one.
     */
    private val countdownActive = mutableStateOf(false)

    // 启动倒计时定时器，每秒执行一次
    private fun startChargeStateTimer() {
        // Cancelling first means repeated calls from onCreate, onResume or a restore leave just
        // one ticking Timer instead of stacked ones.
        timer?.cancel()
        timer = null
        timer = Timer().apply {
            val timerTask = ServiceTimerTask(this@NotificationActivity, 3)
            // No initial delay, then one run every 1000 ms on the Timer's own background thread
            // rather than the main thread.
            scheduleAtFixedRate(timerTask, 0L, 1000L)
        }
    }

    /**
     * 判断前台服务是否正在运行
     */
    private fun isMyServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The match is on the fully qualified class name of MyForegroundService, so any running
        // instance of it counts.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (MyForegroundService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * 更新电池状态
     */
    internal fun updateBatteryState() {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Gives the charge percentage as an integer, for example 57 for 57%.
        batteryLevel.value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A null receiver reads the sticky battery broadcast without registering anything. If no
        // intent comes back, status falls back to -1 and the phone is treated as not charging.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // FULL counts as charging, so a phone that has reached 100% on the charger still shows as
        // charging.
        isCharging.value = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                           status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * 从服务恢复倒计时轮询
     */
    private fun restoreCountdownFromService() {
        if (isServiceRunning) {
            try {
                // Every entry is cast without a check, so a missing or mistyped entry throws and
                // control passes to the fallback in the catch block.
                val status = createStatusMap()
                // 服务在运行，直接采纳服务的倒计时
                countdownSeconds.value = status["countdown"] as Int
                // 倒计时尚未激活时采纳服务的开关状态
                if (!countdownActive.value) { chargeControlEnabled.value = status["enabled"] as Boolean }
                // Example: the first call in onCreate sees countdownActive false and takes
                // "enabled" from the service, then sets it true. The second call, and later ones
                // from onResume, keep the local flag.
                batteryLevel.value = status["batteryLevel"] as Int
                isCharging.value = status["isCharging"] as Boolean
                countdownActive.value = true
                // 充电控制开启时启动定时器
                if (chargeControlEnabled.value) { startChargeStateTimer() }
            } catch (e: Exception) {
                // On failure the countdown restarts at 60 seconds from local battery data, with no
                // timer started here.
                countdownSeconds.value = DEFAULT_COUNTDOWN
                countdownActive.value = true
                updateBatteryState()
            }
        } else {
            updateBatteryState()
            countdownSeconds.value = DEFAULT_COUNTDOWN
            countdownActive.value = true
        }
    }

    /** 发送命令到设备（蓝牙/USB） */
    private fun sendCommand(command: String) {
        try {
            when (connectionMode) {
                ConnectionType.BLUETOOTH -> {
                    // Uses the shared static instance rather than the bluetoothConnectionManager
                    // field. A null instance counts as not connected.
                    val manager = BluetoothConnectionManager.instance
                    if (manager?.isConnected() == true) {
                        commandSender.sendCommand(manager, command)
                    } else {
                        Toast.makeText(this, "蓝牙未连接，无法发送命令", Toast.LENGTH_SHORT).show()
                    }
                }
                ConnectionType.USB -> {
                    // Refreshing first can claim a newly found device on the spot, so the two
                    // checks below see current state.
                    refreshUsbState()
                    if (!usbDeviceConnected.value) {
                        Toast.makeText(this, "USB设备未连接，无法发送命令", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (!usbPermissionState.value) {
                        Toast.makeText(this, "没有USB设备权限，无法发送命令", Toast.LENGTH_SHORT).show()
                        return
                    }
                    val usbManager = UsbDeviceManager.instance
                    if (usbManager == null) {
                        Toast.makeText(this, "USB管理器初始化失败", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // 在后台线程发送USB命令
                    Thread(UsbCommandRunnable(this, usbManager, command, 2)).start()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "发送命令失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /** 保存充电控制设置 */
    private fun saveChargeSettings() {
        try {
            val enabled = chargeControlEnabled.value
            val start = startChargeThreshold.value
            val stop = stopChargeThreshold.value

            // 保存充电配置
            settingsManager.saveChargeConfig(start, stop, enabled)

            // 通知后台服务重新读取充电配置
            if (isServiceRunning) {
                try {
                    val intent = Intent(this, MyForegroundService::class.java).apply {
                        // startService delivers this action to the running service through its
                        // start command, asking it to reload the charge configuration.
                        action = "com.tellelix.server.ACTION_UPDATE_CHARGE_SETTINGS"
                    }
                    startService(intent)
                } catch (e: Exception) {
                    // 通知服务失败时忽略
                }
            }
        } catch (e: Exception) {
            // 保存失败时忽略
        }
    }

    /** 保存连接方式与蓝牙设备配置 */
    private fun saveConnectionSettings() {
        val manager = bluetoothConnectionManager
        // A null selection removes the stored keys, so the next onCreate reads empty strings for
        // them.
        val selected = manager.selectedDevice.value
        val editor = settingsManager.prefs.edit()
        // 保存连接方式
        editor.putString("connection_mode", connectionMode.name)
        // 保存蓝牙设备名和地址；未选择设备时清除
        if (selected != null) {
            editor.putString("bt_device_name", selected.name)
            editor.putString("bt_device_address", selected.address)
        } else {
            editor.remove("bt_device_name")
            editor.remove("bt_device_address")
        }
        // apply writes in the background, so the call returns before the preferences are on disk.
        editor.apply()
    }

    companion object {
        const val INITIAL_FLAG = 0
    }

    // ====== 生命周期 ======

    /**
     * 页面创建时初始化各管理器与界面
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取应用版本号
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Any failure in the package lookup shows the fixed unknown label instead.
            appVersion.value = packageInfo.versionName.toString()
        } catch (e: Exception) {
            appVersion.value = "未知"
        }
        // 启动后台工作线程
        val bleThread = Thread(ActivityActionRunnable(this, 0))
        bleThread.start()
        // Kept so onDestroy can interrupt the thread.
        workerThread = bleThread

        // 初始化权限管理器（注册启动器 + 队列初始化）
        permissionManager = PermissionManager(this).also { pm ->
            pm.registerLauncher()
            // The guard stops this activity from being added twice to the manager's listener list.
            if (!pm.listeners.contains(this)) {
                pm.listeners.add(this)
            }
            // Clearing first means requests left over from an earlier instance are dropped. The
            // three requests then run in order: Bluetooth, notification, battery optimization.
            // processNext starts with the first.
            pm.requestQueue.clear()
            pm.requestQueue.add(PermissionRequest(PermissionType.BLUETOOTH, "需要蓝牙权限", "用于连接和控制蓝牙设备"))
            pm.requestQueue.add(PermissionRequest(PermissionType.NOTIFICATION, "需要通知权限", "用于在后台运行"))
            pm.requestQueue.add(PermissionRequest(PermissionType.BATTERY_OPTIMIZATION, "需要忽略电池优化", "让应用在后台正常工作"))
            pm.processNext()
        }

        // 初始化设置管理器并加载持久化设置
        settingsManager = SettingsStore.getInstance(this)
        // Must come before the countdown logic below, which branches on this flag.
        isServiceRunning = isMyServiceRunning()
        // 加载保存的连接方式
        connectionMode = settingsManager.loadConnectionMode()
        loadChargeSettings()
        // 服务运行时从服务恢复状态，否则读取本地电池状态并按开关启动倒计时
        if (isServiceRunning) { restoreCountdownFromService() }
        else {
            updateBatteryState()
            // Without the service, the local countdown and timer run only when charge control is
            // switched on.
            if (chargeControlEnabled.value) {
                countdownSeconds.value = DEFAULT_COUNTDOWN
                countdownActive.value = true
                startChargeStateTimer()
            }
        }

        // 初始化蓝牙连接管理器
        bluetoothConnectionManager = BluetoothConnectionManager.getInstance(this)
        // This must run before any refreshPermissionStatus call, because that method reads this
        // field.
        if (permissionManager.hasBluetoothPermissions()) { connectionState = bluetoothConnectionManager.connectionState.value }

        // 从设置中加载保存的蓝牙设备信息
        val savedName = settingsManager.prefs.getString("bt_device_name", "")
        val savedAddress = settingsManager.prefs.getString("bt_device_address", "")
        // selectDevice is called even when nothing was saved, with empty strings for both name and
        // address.
        bluetoothConnectionManager.selectDevice(BluetoothDeviceInfo(savedName ?: "", savedAddress ?: ""))
        // 初始化 USB 管理器并监听 USB 回调
        usbDeviceManager = UsbDeviceManager.getInstance(this)
        // The manager holds this activity as a listener; onDestroy removes it again.
        if (!usbDeviceManager.listeners.contains(this)) {
            usbDeviceManager.listeners.add(this)
        }
        if (connectionMode == ConnectionType.USB) {
            // In USB mode, refreshUsbState may also claim a device that is present and already
            // permitted.
            usbDeviceManager.notifyDeviceChanged()
            refreshUsbState()
        } else {
            // 重置USB状态
            usbDeviceConnected.value = false
            usbPermissionState.value = false
        }

        // 刷新权限状态，并设置 Compose UI
        refreshPermissionStatus()
        // With a service this is the second restore in this onCreate; without one the branch
        // above has already set the countdown.
        if (isServiceRunning) restoreCountdownFromService()
        setupComposableView()
    }

    /**
     * Activity 销毁时清理资源
     */
    override fun onDestroy() {
        super.onDestroy()
        // 关闭权限弹框，避免 Window leaked
        permissionManager.dialog?.dismiss()
        permissionManager.dialog = null
        permissionManager.listeners.remove(this)
        // 取消定时器
        timer?.cancel()
        timer = null
        // 中断工作线程
        workerThread?.interrupt()
        workerThread = null
        usbDeviceManager.listeners.remove(this)
    }

    /**
     * 页面暂停
     */
    override fun onPause() {
        super.onPause()
    }

    /**
     * Activity 不可见时关闭（视为彻底离开）
     */
    override fun onStop() {
        super.onStop()
        // Leaving the screen in any way finishes it, so each later visit runs through onCreate
        // again, including permission queueing and restores.
        finish()
    }

    /**
     * 处理权限授权结果回调，交由权限管理器在主线程继续处理
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Posting to the main looper lets the manager continue after this callback has returned.
        Handler(Looper.getMainLooper()).post(PermissionManagerAction(permissionManager, 2))
    }

    /** 权限管理器通知刷新：重新读取权限状态并刷新界面（onCreate 中管理器就绪前不刷新） */
    override fun triggerRefresh() {
        // refreshPermissionStatus reads bluetoothConnectionManager, so a refresh during permission
        // processing, before that field is set in onCreate, would throw.
        if (::bluetoothConnectionManager.isInitialized) refreshPermissionStatus()
    }

    // UsbDeviceManager.disconnect 通过这些属性清除 USB 状态
    override fun isUsbDeviceConnected(): Boolean = usbDeviceConnected.value
    /**
     * Each accessor is backed by a mutableStateOf, so writes from UsbDeviceManager redraw the
     * screen without a new setContent call.
     */
    override fun setUsbDeviceConnected(connected: Boolean) { usbDeviceConnected.value = connected }
    override fun isUsbPermissionGranted(): Boolean = usbPermissionState.value
    override fun setUsbPermissionGranted(granted: Boolean) { usbPermissionState.value = granted }
    override fun getUsbDevice(): UsbDevice? = usbDevice.value
    override fun setUsbDevice(device: UsbDevice?) { usbDevice.value = device }

    /** 有线设备连接通知，更新 UI */
    override fun onUsbDeviceAttached(device: UsbDevice) {
        usbDeviceConnected.value = true
        // Attached does not mean permitted; the permission flag comes from the manager's own
        // check.
        usbPermissionState.value = usbDeviceManager.hasPermission(device)
    }

    /** 有线设备权限通知，更新 UI */
    override fun onUsbPermissionResult(device: UsbDevice) {
        // Set to true without looking at the device argument.
        usbPermissionState.value = true
    }

    /** 刷新 USB 连接和权限状态快照 */
    private fun refreshUsbState() {
        // 非USB模式下不显示USB状态
        if (connectionMode != ConnectionType.USB) {
            // Outside USB mode both flags are forced off, so the screen shows no USB state.
            usbDeviceConnected.value = false
            usbPermissionState.value = false
            return
        }

        try {
            // 如果管理器已声明连接，直接从声明状态获取信息
            if (usbDeviceManager.claimed && connectionMode == ConnectionType.USB) {
                usbDeviceConnected.value = true
                usbPermissionState.value = true
                return
            }

            // 未声明连接时，尝试查找设备
            usbDeviceManager.notifyDeviceChanged()
            val device = usbDeviceManager.refresh()
            usbDeviceConnected.value = device != null
            // A device that is found but not permitted shows as connected with no permission, and
            // no connection is tried.
            usbPermissionState.value = device != null && usbDeviceManager.hasPermission(device)

            // 设备可用但未声明 → 自动连接
            if (usbDeviceConnected.value && usbPermissionState.value && device != null) {
                try {
                    // Any previous handle is released before the new device is assigned.
                    // claimed is set only when both connect and verify succeed. Otherwise
                    // the device is disconnected again.
                    usbDeviceManager.closeQuietly()
                    usbDeviceManager.device = device
                    // If connect returns false, nothing is claimed and no disconnect is called. A
                    // later call will try again.
                    if (usbDeviceManager.connect()) {
                        if (usbDeviceManager.verifyDevice()) {
                            usbDeviceManager.claimed = true
                        } else {
                            // disconnect can clear the flags set above through the setter
                            // overrides, so the screen falls back to disconnected.
                            usbDeviceManager.disconnect()
                        }
                    }
                } catch (e: Exception) {
                    usbDeviceManager.disconnect()
                }
            }
        } catch (e: Exception) {
            // Any failure in lookup or refresh shows both flags as off.
            usbDeviceConnected.value = false
            usbPermissionState.value = false
        }
    }

    /**
     * 应用返回前台时刷新权限状态
     */
    override fun onResume() {
        super.onResume()
        // The service may have started or stopped while the activity was hidden, so the snapshot
        // is taken again.
        isServiceRunning = isMyServiceRunning()
        // 刷新 USB 状态
        if (connectionMode == ConnectionType.USB) {
            if (usbDeviceManager.claimed) {
                // 已声明则直接取状态
                usbDeviceConnected.value = true
                usbPermissionState.value = true
            } else {
                // 未声明则查找设备并检查权限
                usbDeviceManager.notifyDeviceChanged()
                // Unlike refreshUsbState, this path only reports state and never tries to claim
                // the device.
                val device = usbDeviceManager.refresh()
                usbDeviceConnected.value = device != null
                usbPermissionState.value = device != null && usbDeviceManager.hasPermission(device)
            }
        } else {
            // 蓝牙模式：刷新蓝牙状态，并释放已声明的 USB 设备
            if (permissionManager.hasBluetoothPermissions()) { connectionState = bluetoothConnectionManager.connectionState.value }
            usbDeviceConnected.value = false
            usbPermissionState.value = false
            // Switching to Bluetooth mode releases a held USB handle here, on the next resume.
            if (usbDeviceManager.claimed) {
                usbDeviceManager.closeQuietly()
            }
        }

        // 从服务恢复倒计时
        if (isServiceRunning) {
            restoreCountdownFromService()
        }

        // 刷新权限状态
        refreshPermissionStatus()
    }

    // ====== UI 设置 ======

    /**
     * 设置 Compose UI 内容视图（复用已有的 ComposeView）
     */
    private fun setupComposableView() {
        // Compose tracks the mutableStateOf values read in this lambda and redraws when they
        // change. Plain fields such as connectionState are passed as they stand, so they update
        // only when this method runs again.
        setContent {
            NotificationContent(
                // 通知权限
                hasNotificationPermission = hasNotificationPermission,
                onRequestNotification = { permissionManager.requestNotificationPermission() },
                // 蓝牙配置
                hasBluetoothPermission = hasBluetoothPermission,
                connectionState = connectionState,
                onRequestBluetoothPermissions = { permissionManager.requestBluetoothPermissions() },
                // 电源优化
                batteryOptimizationExempt = batteryOptimizationExempt,
                onRequestBatteryExemption = { permissionManager.requestBatteryOptimizationExemption() },
                onOpenAppSettings = { permissionManager.openAppSettings() },
                // 连接方式
                connectionMode = connectionMode,
                usbDeviceConnected = usbDeviceConnected.value,
                usbPermissionGranted = usbPermissionState.value,
                onConnectionModeChanged = { mode ->
                    connectionMode = mode
                    // 保存连接方式与设备
                    saveConnectionSettings()
                    // 刷新 USB 状态
                    refreshUsbState()
                    refreshPermissionStatus()
                },
                onUpdateUsbState = { refreshUsbState() },
                // 命令发送
                onSendCommand = { command -> sendCommand(command) },
                // 充电控制
                chargeControlEnabled = chargeControlEnabled.value,
                startChargeThreshold = startChargeThreshold.value,
                stopChargeThreshold = stopChargeThreshold.value,
                batteryLevel = batteryLevel.value,
                isCharging = isCharging.value,
                countdownSeconds = countdownSeconds.value,
                isServiceRunning = isServiceRunning,
                onChargeConfigChanged = { enabled, start, stop ->
                    // 更新局部状态并保存
                    chargeControlEnabled.value = enabled
                    startChargeThreshold.value = start
                    stopChargeThreshold.value = stop
                    saveChargeSettings()
                },
                appVersion = appVersion.value
            )
        }
    }

    // ====== 权限状态刷新 ======

    /**
     * 刷新所有权限状态
     */
    private fun refreshPermissionStatus() {
        // Every call ends by setting the content again, so it is also the way to push plain-field
        // changes to the screen.
        hasBluetoothPermission = permissionManager.hasBluetoothPermissions()
        // 蓝牙权限状态刷新
        if (hasBluetoothPermission) {
            connectionState = bluetoothConnectionManager.connectionState.value
        }
        // Android 13+ 检查通知权限
        hasNotificationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else true

        // Read from the permission manager every time rather than cached, so a change made in
        // system settings shows on resume.
        batteryOptimizationExempt = permissionManager.isBatteryOptimizationIgnored()

        // 刷新服务运行状态
        isServiceRunning = isMyServiceRunning()

        // 通知界面更新
        setupComposableView()
    }
}

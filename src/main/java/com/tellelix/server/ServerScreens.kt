/*
 * Builds the Compose screens for a phone-side server app, plus a few platform helpers. MainScreen
 * is the root: it takes its values as parameters and passes each panel only the slice it needs, so
 * state lives with the caller and user actions travel back up through the lambdas.
 * BluetoothDeviceList is the one panel that also reads state by itself, by collecting the
 * connection manager's flows. The plain functions at the end read MyForegroundService's shared
 * static members, the device's first IPv4 address, the screen size in pixels, and whether that
 * service is listed as running.
 */
@file:JvmName("ServerScreens")

package com.tellelix.server

import android.app.ActivityManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.NetworkInterface

/**
 * Holds no state of its own. The checkbox, battery line, optional countdown and two sliders are
 * all drawn from the parameters, and each change goes out through a callback. Nothing moves on
 * screen until the caller passes new values back in.
 */
@Composable
fun SettingsPanel(
    enabled: Boolean,
    countdown: Int,
    batteryLevel: Int,
    chargeStart: Int,
    chargeEnabled: Boolean,
    chargeThreshold: Int,
    isCharging: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onChargeStartChange: (Int) -> Unit,
    onChargingThresholdChange: (Int) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF5F5F5),
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "@demo_user强化优化版",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            
            // 充电控制开关
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
            ) {
                // The checkbox is controlled. checked mirrors enabled, and a tap only calls
                // onEnabledChange with the requested value. If the caller does not update enabled,
                // the box keeps its old look.
                Checkbox(
                    checked = enabled,
                    onCheckedChange = onEnabledChange,
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text("启用充电控制", fontSize = 16.sp)
            }

            // 当前电量
            Text(
                if (isCharging) "当前电量：${batteryLevel}%（充电中）" else "当前电量：${batteryLevel}%",
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            
            // 倒计时显示
            if (enabled && countdown > 0) {
                // The countdown line needs both conditions. A countdown of 0 or below hides it
                // even while control is on. A positive countdown is also hidden while enabled is
                // false.
                Text(
                    "倒计时：${countdown}秒",
                    fontSize = 14.sp,
                    color = Color(0xFF333333),
                    modifier = Modifier.padding(bottom = 8.dp),
                    fontWeight = FontWeight.Medium
                )
            }

            // 开始充电电量
            Text("开始充电电量：${chargeStart}%", fontSize = 14.sp)
            // The slider reports floats, and toInt truncates toward zero, so a drag to 42.9
            // reports 42. No steps are set, so each small movement fires onChargeStartChange, and
            // the thumb is redrawn from chargeStart on the next recomposition. Whether the slider
            // can be dragged depends on chargeEnabled, not on the enabled checkbox.
            Slider(
                value = chargeStart.toFloat(),
                onValueChange = { onChargeStartChange(it.toInt()) },
                valueRange = 0f..100f,
                enabled = chargeEnabled
            )
            
            // 充电阈值
            Text("充电阈值：${chargeThreshold}%", fontSize = 14.sp)
            // Follows the same pattern as the start slider but feeds onChargingThresholdChange.
            // The two values are not checked against each other here, so the start level can be
            // set above the threshold.
            Slider(
                value = chargeThreshold.toFloat(),
                onValueChange = { onChargingThresholdChange(it.toInt()) },
                valueRange = 0f..100f,
                enabled = chargeEnabled
            )
        }
    }
}

/**
 * Unlike the other panels, this one reads the manager's connection state and discovered devices
 * itself, so it recomposes whenever either flow emits. The devices parameter is shown only in the
 * connected branch.
 */
@Composable
fun BluetoothDeviceList(
    bluetoothConnectionManager: BluetoothConnectionManager,
    devices: List<BluetoothDevice>,
    onScanClick: () -> Unit,
    onDeviceSelected: (BluetoothDevice) -> Unit,
    onConnectClick: () -> Unit,
    onDisconnectClick: () -> Unit
) {
    // collectAsState subscribes for as long as this composable stays in the composition and starts
    // from the flow's current value, so the first frame already has a state to show.
    val connectionState by bluetoothConnectionManager.connectionState.collectAsState()
    val discoveredDevices by bluetoothConnectionManager.discoveredDevices.collectAsState()

    // Every ConnectionState value other than CONNECTING and CONNECTED falls to the red "未连接"
    // label.
    val (statusText, statusColor) = when (connectionState) {
        ConnectionState.CONNECTING -> "连接中..." to Color(0xFFFFA500)
        ConnectionState.CONNECTED -> "已连接" to Color.Green
        else -> "未连接" to Color.Red
    }

    val isConnecting = connectionState == ConnectionState.CONNECTING
    val isConnected = connectionState == ConnectionState.CONNECTED

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF5F5F5),
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 标题行
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
            ) {
                Text(
                    "蓝牙设备",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    statusText,
                    fontSize = 12.sp,
                    color = statusColor,
                    modifier = Modifier.background(Color.White).padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }

            // 操作按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Enablement follows the two flags. While connecting, all three buttons are off:
                // scan needs not-connecting, connect needs neither state, and disconnect needs
                // connected. When idle, scan and connect are on; once connected, scan and
                // disconnect are on.
                TextButton(onClick = onScanClick, enabled = !isConnecting) { Text("扫描设备") }
                TextButton(onClick = onConnectClick, enabled = !isConnected && !isConnecting) { Text("连接") }
                TextButton(onClick = onDisconnectClick, enabled = isConnected) { Text("断开") }
            }

            // There are three exclusive bodies: a spinner while connecting, the discovered list
            // while not connected, and the passed-in devices once connected.
            if (isConnecting) {
                // 连接中 - 显示加载动画
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color(0xFF2196f3),
                        strokeWidth = 3.dp
                    )
                }
            } else if (!isConnected) {
                // 未连接 - 显示可用设备列表
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        "可用设备",
                        fontSize = 12.sp,
                        color = Color(0xFF666666),
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    if (discoveredDevices.isEmpty()) {
                        Text(
                            "未发现可用设备",
                            fontSize = 12.sp,
                            color = Color(0xFF999999),
                            modifier = Modifier.padding(vertical = 16.dp)
                        )
                    } else {
                        // Each row is clickable and hands the whole BluetoothDevice to
                        // onDeviceSelected. A null name shows "未知", and the address line lets
                        // devices with the same name be told apart.
                        discoveredDevices.forEach { device ->
                            val deviceName = device.name ?: "未知"
                            val deviceAddr = device.address
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onDeviceSelected(device) }
                                    .padding(vertical = 6.dp)
                            ) {
                                Text("📱 ", fontSize = 12.sp)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(deviceName, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text(deviceAddr, fontSize = 10.sp, color = Color(0xFF999999))
                                }
                            }
                        }
                    }
                }
            } else {
                // 已连接 - 显示已配对设备
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        "已配对设备",
                        fontSize = 12.sp,
                        color = Color(0xFF666666),
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // These rows have no click handler, and the list comes from the devices
                    // parameter rather than from the manager's discovered flow.
                    devices.forEach { device ->
                        val deviceName = device.name ?: "未知"
                        val deviceAddr = device.address
                        Row(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("📱 ", fontSize = 14.sp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(deviceName, fontSize = 12.sp)
                                Text(deviceAddr, fontSize = 10.sp, color = Color(0xFF999999))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The two radio buttons are bound to selectedMode, and a click only reports the chosen
 * ConnectionType upward. The selection moves only after the caller passes the new mode back in.
 * Clicking the button that is already selected still calls onModeSelected.
 */
@Composable
fun ModeSelector(selectedMode: ConnectionType, onModeSelected: (ConnectionType) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        Row(modifier = Modifier.padding(end = 8.dp)) {
            RadioButton(
                selected = selectedMode == ConnectionType.BLUETOOTH,
                onClick = { onModeSelected(ConnectionType.BLUETOOTH) },
                colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF03A9F4))
            )
            Text("蓝牙连接", modifier = Modifier.padding(start = 4.dp))
        }
        Row(modifier = Modifier.padding(start = 8.dp)) {
            RadioButton(
                selected = selectedMode == ConnectionType.USB,
                onClick = { onModeSelected(ConnectionType.USB) },
                colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF03A9F4))
            )
            Text("USB连接", modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/**
 * Lays out the version row, service status, address, mode selector, mode panel, permission panel,
 * settings and service buttons in one scrolling column. Most parameters are forwarded unchanged.
 * The only behaviour added here is in the Bluetooth scan and select lambdas and the USB permission
 * request, which need the manager objects and the context.
 */
@Composable
fun MainScreen(
    currentVersion: String,
    latestVersion: String,
    ipAddress: String,
    serverPort: Int,
    isServiceRunning: Boolean,
    onToggleService: () -> Unit,
    onExitClick: () -> Unit,
    hasStoragePermission: Boolean,
    hasNotificationPermission: Boolean,
    hasBatteryOptimizationExemption: Boolean,
    hasUsbPermission: Boolean,
    isUsbDeviceConnected: Boolean,
    onRequestPermissions: () -> Unit,
    selectedConnectionType: ConnectionType,
    onConnectionTypeChange: (ConnectionType) -> Unit,
    bluetoothDevices: List<BluetoothDevice>,
    bluetoothConnectionManager: BluetoothConnectionManager,
    onStopScanBluetooth: () -> Unit,
    onStartScanBluetooth: () -> Unit,
    onConnectDevice: () -> Unit,
    onDisconnectDevice: () -> Unit,
    onRefreshUsb: () -> Unit,
    context: Context,
    usbDeviceManager: UsbDeviceManager,
    // 电量控制参数
    enabled: Boolean,
    countdown: Int,
    batteryLevel: Int,
    chargeStart: Int,
    chargeEnabled: Boolean,
    chargeThreshold: Int,
    isCharging: Boolean,
    // 电量控制回调
    onEnabledChange: (Boolean) -> Unit,
    onChargeStartChange: (Int) -> Unit,
    onChargingThresholdChange: (Int) -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // rememberScrollState keeps the scroll offset across recompositions, so the column does
        // not jump back to the top each time a value such as countdown changes.
        val scrollState = rememberScrollState()
        // verticalScroll comes after padding, so the 16 dp border stays fixed while the content
        // scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                Text("当前版本：$currentVersion", fontSize = 14.sp, color = Color.Gray)
                if (latestVersion.isNotEmpty()) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // The dot-separated parts are compared as numbers, so "1.10.0" is after
                    // "1.9.0". The text turns red only when latestVersion is after currentVersion.
                    val latestParts = latestVersion.split(".").map { it.toIntOrNull() ?: 0 }
                    // Both versions are split the same way, so they can be compared part by part.
                    val currentParts = currentVersion.split(".").map { it.toIntOrNull() ?: 0 }
                    // Missing parts count as 0. For example, latest "1.2.0" against current "1.2"
                    // compares [1,2,0] with [1,2,0]; firstOrNull finds no difference, so the
                    // result is false. Latest "2.0" against "1.9.9" gives 1 at the first part, so
                    // the result is true. A part like "2-beta" is not a number and reads as 0.
                    val hasNewVersion = (0 until maxOf(latestParts.size, currentParts.size))
                        .map { latestParts.getOrElse(it) { 0 }.compareTo(currentParts.getOrElse(it) { 0 }) }
                        .firstOrNull { it != 0 }?.let { it > 0 } ?: false
                    Text(
                        "最新版本：$latestVersion",
                        fontSize = 14.sp,
                        color = if (hasNewVersion) Color(0xFFF44336) else Color.Gray
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                if (isServiceRunning) "服务正在运行中" else "服务未运行",
                fontSize = 22.sp,
                color = if (isServiceRunning) Color(0xFF4CAF50) else Color(0xFFF44336),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The address line is assembled from ipAddress and serverPort exactly as they are
            // passed in; nothing here checks the port range or whether the server is listening.
            Text("http://$ipAddress:$serverPort", fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(8.dp))

            // 模式选择
            ModeSelector(
                selectedMode = selectedConnectionType,
                onModeSelected = onConnectionTypeChange
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Only the selected mode's panel is composed, so BluetoothDeviceList stops collecting
            // its flows while USB is shown. The scan lambda reads isScanning() at click time, so
            // one button both starts and stops a scan. Selecting a device stores it in the manager
            // by address and then stops the scan, but does not connect; connecting is left to
            // onConnectDevice.
            when (selectedConnectionType) {
                // 蓝牙设备列表
                ConnectionType.BLUETOOTH -> BluetoothDeviceList(
                    bluetoothConnectionManager = bluetoothConnectionManager,
                    devices = bluetoothDevices,
                    onScanClick = {
                        if (bluetoothConnectionManager.isScanning()) onStopScanBluetooth() else onStartScanBluetooth()
                    },
                    onDeviceSelected = {
                        bluetoothConnectionManager.selectDeviceByAddress(it.address)
                        onStopScanBluetooth()
                    },
                    onConnectClick = onConnectDevice,
                    onDisconnectClick = onDisconnectDevice
                )

                // USB 模式显示
                ConnectionType.USB -> UsbDevicePanel(
                    isUsbDeviceConnected = isUsbDeviceConnected,
                    hasUsbPermission = hasUsbPermission,
                    onConnectClick = onConnectDevice,
                    onDisconnectClick = onDisconnectDevice,
                    onRefreshClick = onRefreshUsb,
                    onRequestUsbPermission = { usbDeviceManager.requestPermission(context) }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 权限状态
            PermissionStatusPanel(
                hasStoragePermission = hasStoragePermission,
                hasNotificationPermission = hasNotificationPermission,
                hasBatteryOptimizationExemption = hasBatteryOptimizationExemption,
                hasUsbPermission = hasUsbPermission,
                isUsbDeviceConnected = isUsbDeviceConnected,
                onRequestPermissions = onRequestPermissions
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The settings values and callbacks pass straight through to SettingsPanel unchanged.
            SettingsPanel(
                enabled = enabled,
                countdown = countdown,
                batteryLevel = batteryLevel,
                chargeStart = chargeStart,
                chargeEnabled = chargeEnabled,
                chargeThreshold = chargeThreshold,
                isCharging = isCharging,
                onEnabledChange = onEnabledChange,
                onChargeStartChange = onChargeStartChange,
                onChargingThresholdChange = onChargingThresholdChange
            )

            // 服务控制按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // The button's colour and label follow isServiceRunning: orange "停止服务" while
                // running, green "启动服务" otherwise. onToggleService takes no argument, so the
                // caller decides which way to switch.
                Button(
                    onClick = onToggleService,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isServiceRunning) Color(0xFFFF9800) else Color(0xFF4CAF50)
                    )
                ) {
                    Text(if (isServiceRunning) "停止服务" else "启动服务")
                }
                Button(
                    onClick = onExitClick,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE91E63))
                ) {
                    Text("退出")
                }
            }
        }
    }
}

/**
 * Shows four status rows and one button. The button calls onRequestPermissions whichever rows are
 * missing, so the caller chooses what to request.
 */
@Composable
fun PermissionStatusPanel(
    hasStoragePermission: Boolean,
    hasNotificationPermission: Boolean,
    hasBatteryOptimizationExemption: Boolean,
    hasUsbPermission: Boolean,
    isUsbDeviceConnected: Boolean,
    onRequestPermissions: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF5F5F5),
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "权限状态",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            PermissionItem("存储权限", hasStoragePermission)
            PermissionItem("通知权限", hasNotificationPermission)
            PermissionItem("电池优化白名单", hasBatteryOptimizationExemption)
            // Only the USB row passes isUsbDeviceConnected. The other rows keep the default of
            // true and so never reach the no-device state.
            PermissionItem("USB访问权限", hasUsbPermission, isUsbDeviceConnected)
            Button(
                onClick = onRequestPermissions,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            ) {
                Text("申请权限")
            }
        }
    }
}

/**
 * The three whens share one priority order, so no-device wins over a granted permission. For
 * example, the USB row with hasPermission true and deviceConnected false shows an orange Close
 * icon and "没有设备". The check compares the label text exactly, so renaming the USB label at a call
 * site removes that state.
 */
@Composable
fun PermissionItem(permissionName: String, hasPermission: Boolean, deviceConnected: Boolean = true) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // USB 权限在没有设备时单独提示
        val noDevice = permissionName == "USB访问权限" && !deviceConnected
        val icon = when {
            noDevice -> Icons.Filled.Close
            hasPermission -> Icons.Filled.CheckCircle
            else -> Icons.Filled.Close
        }
        val statusText = when {
            noDevice -> "没有设备"
            hasPermission -> "已授权"
            else -> "未授权"
        }
        val tint = when {
            noDevice -> Color(0xFFFF9800)
            hasPermission -> Color(0xFF4CAF50)
            else -> Color(0xFFF44336)
        }
        
        // statusText doubles as the icon's content description, so screen readers hear the same
        // status that is shown.
        Icon(icon, contentDescription = statusText, tint = tint)
        Spacer(modifier = Modifier.width(8.dp))
        Text(permissionName, modifier = Modifier.weight(1f))
        Text(statusText, color = tint)
    }
}

/**
 * The four buttons are always enabled, whatever the connection or permission state. Status is
 * shown only through the shared PermissionItem row.
 */
@Composable
fun UsbDevicePanel(
    isUsbDeviceConnected: Boolean,
    hasUsbPermission: Boolean,
    onConnectClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onRequestUsbPermission: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF5F5F5),
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "USB设备",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            PermissionItem("USB访问权限", hasUsbPermission, isUsbDeviceConnected)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                TextButton(onClick = onRequestUsbPermission) { Text("请求权限") }
                TextButton(onClick = onRefreshClick) { Text("刷新") }
                TextButton(onClick = onConnectClick) { Text("连接") }
                TextButton(onClick = onDisconnectClick) { Text("断开") }
            }
        }
    }
}

/**
 * Reads four static members of MyForegroundService at the moment of the call and returns them
 * under fixed string keys. The values are typed Any? because the map mixes their types, and the
 * map is not updated when those members change later.
 */
fun createStatusMap(): Map<String, Any?> {
    return mapOf(
        "countdown" to MyForegroundService.countdownSeconds,
        "enabled" to MyForegroundService.chargeControlActive,
        "batteryLevel" to MyForegroundService.batteryLevelSnapshot,
        "isCharging" to MyForegroundService.chargingSnapshot
    )
}

fun getLocalIpAddress(): String {
    return try {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            // 跳过回环地址和 IPv6 地址
            .find { !it.isLoopbackAddress && it.hostAddress != null && it.hostAddress.indexOf(':') == -1 }
            ?.hostAddress ?: "127.0.0.1"
    } catch (e: Exception) {
        "127.0.0.1"
    }
}

/**
 * Returns pixels, not dp. On API 30 and above it uses the bounds of the current window, which can
 * be smaller than the display in multi-window mode. Older versions use getRealMetrics, which
 * covers the whole default display including the system bars.
 */
fun getScreenHeight(context: Context): Int {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        wm.currentWindowMetrics.bounds.height()
    } else {
        wm.defaultDisplay.let { DisplayMetrics().also { metrics -> it.getRealMetrics(metrics) }.heightPixels }
    }
}

/**
 * Mirrors getScreenHeight for the width, with the same per-version sources. Both values swap when
 * the screen rotates.
 */
fun getScreenWidth(context: Context): Int {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        wm.currentWindowMetrics.bounds.width()
    } else {
        wm.defaultDisplay.let { DisplayMetrics().also { metrics -> it.getRealMetrics(metrics) }.widthPixels }
    }
}

/**
 * Compares MyForegroundService's fully qualified class name with each running-service entry.
 * Int.MAX_VALUE removes the cap on how many entries come back. Since Android 8, getRunningServices
 * lists only the caller's own services, which is enough for this check. Any exception makes the
 * result false, so an error reads as "not running".
 */
fun isServiceRunning(context: Context): Boolean {
    return try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getRunningServices(Int.MAX_VALUE).any { info ->
            MyForegroundService::class.java.name == info.service.className
        }
    } catch (e: Exception) {
        false
    }
}

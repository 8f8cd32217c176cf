/*
 * Composable for NotificationActivity's screen: MainScreen in a weighted box above a command row.
 * The activity's state goes straight into MainScreen's parameters. The managers, bonded devices,
 * storage permission, IP address and port are looked up here on each recomposition. Most actions
 * go back up through the activity's callbacks, but connect, disconnect and scan go to the managers
 * directly, with Bluetooth or USB chosen by the current connection mode. The typed command is
 * local state and leaves only through onSendCommand.
 */
package com.tellelix.server

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * NotificationActivity's screen: MainScreen in the app's theme, fed with the activity's state and
 * callbacks; what the activity does not pass comes from the same managers and the context.
 */
@Composable
fun NotificationContent(
    hasNotificationPermission: Boolean,
    onRequestNotification: () -> Unit,
    hasBluetoothPermission: Boolean,
    connectionState: ConnectionState,
    onRequestBluetoothPermissions: () -> Unit,
    batteryOptimizationExempt: Boolean,
    onRequestBatteryExemption: () -> Unit,
    onOpenAppSettings: () -> Unit,
    connectionMode: ConnectionType,
    usbDeviceConnected: Boolean,
    usbPermissionGranted: Boolean,
    onConnectionModeChanged: (ConnectionType) -> Unit,
    onUpdateUsbState: () -> Unit,
    onSendCommand: (String) -> Unit,
    chargeControlEnabled: Boolean,
    startChargeThreshold: Int,
    stopChargeThreshold: Int,
    batteryLevel: Int,
    isCharging: Boolean,
    countdownSeconds: Int,
    isServiceRunning: Boolean,
    onChargeConfigChanged: (Boolean, Int, Int) -> Unit,
    appVersion: String
) {
    // The service toggle casts this context to NotificationActivity and UpdateCallback, so the
    // composable has to be hosted by that activity; under any other host that cast throws
    // ClassCastException.
    val context = LocalContext.current
    val bluetoothConnectionManager = BluetoothConnectionManager.getInstance(context)
    val usbDeviceManager = UsbDeviceManager.getInstance(context)
    // bondedDevices is only read when Bluetooth permission is reported granted; without
    // permission, or with no adapter, MainScreen gets an empty list.
    val bondedDevices = if (hasBluetoothPermission) {
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList().orEmpty()
    } else emptyList()
    // remember keeps the typed command across recompositions, but not across configuration changes
    // the way rememberSaveable would.
    var command by remember { mutableStateOf("") }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column {
                // weight(1f) gives MainScreen all the height the command row leaves, which keeps
                // the row at the bottom.
                Box(modifier = Modifier.weight(1f)) {
                    // The lambdas capture values from this composition: onToggleService stops the
                    // service when isServiceRunning was true, otherwise starts it in the
                    // foreground, then asks the activity to refresh so the new state is drawn.
                    // enabled and chargeEnabled both take chargeControlEnabled. Each charge
                    // callback replaces one value and passes the other two as they were at this
                    // composition; e.g. moving the start threshold to 30 sends
                    // (chargeControlEnabled, 30, stopChargeThreshold).
                    MainScreen(
                        currentVersion = appVersion,
                        latestVersion = "",
                        ipAddress = getLocalIpAddress(),
                        serverPort = MyForegroundService.PORT,
                        isServiceRunning = isServiceRunning,
                        onToggleService = {
                            val intent = Intent(context, MyForegroundService::class.java)
                            if (isServiceRunning) context.stopService(intent)
                            else NotificationHelper.startForegroundService(context as NotificationActivity, intent)
                            (context as UpdateCallback).triggerRefresh()
                        },
                        onExitClick = { ShutdownTask(1).run() },
                        hasStoragePermission = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.READ_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED,
                        hasNotificationPermission = hasNotificationPermission,
                        hasBatteryOptimizationExemption = batteryOptimizationExempt,
                        hasUsbPermission = usbPermissionGranted,
                        isUsbDeviceConnected = usbDeviceConnected,
                        // One missing permission per press, in the queue's order; with all
                        // granted, the app's settings page.
                        onRequestPermissions = {
                            when {
                                !hasBluetoothPermission -> onRequestBluetoothPermissions()
                                // Each press asks for one permission only: with Bluetooth granted
                                // but notifications missing, it requests notifications; once those
                                // are granted, the next press requests battery exemption.
                                !hasNotificationPermission -> onRequestNotification()
                                // Storage and USB permission are shown to MainScreen but are never
                                // requested from this button.
                                !batteryOptimizationExempt -> onRequestBatteryExemption()
                                else -> onOpenAppSettings()
                            }
                        },
                        selectedConnectionType = connectionMode,
                        onConnectionTypeChange = onConnectionModeChanged,
                        bluetoothDevices = bondedDevices,
                        bluetoothConnectionManager = bluetoothConnectionManager,
                        onStopScanBluetooth = { bluetoothConnectionManager.stopScan() },
                        onStartScanBluetooth = { bluetoothConnectionManager.startScan() },
                        onConnectDevice = {
                            if (connectionMode == ConnectionType.BLUETOOTH) bluetoothConnectionManager.connectSelectedDevice()
                            else usbDeviceManager.connect()
                        },
                        onDisconnectDevice = {
                            if (connectionMode == ConnectionType.BLUETOOTH) bluetoothConnectionManager.disconnect()
                            else usbDeviceManager.disconnect()
                        },
                        onRefreshUsb = onUpdateUsbState,
                        context = context,
                        usbDeviceManager = usbDeviceManager,
                        enabled = chargeControlEnabled,
                        countdown = countdownSeconds,
                        batteryLevel = batteryLevel,
                        chargeStart = startChargeThreshold,
                        chargeEnabled = chargeControlEnabled,
                        chargeThreshold = stopChargeThreshold,
                        isCharging = isCharging,
                        onEnabledChange = { onChargeConfigChanged(it, startChargeThreshold, stopChargeThreshold) },
                        onChargeStartChange = { onChargeConfigChanged(chargeControlEnabled, it, stopChargeThreshold) },
                        onChargingThresholdChange = { onChargeConfigChanged(chargeControlEnabled, startChargeThreshold, it) }
                    )
                }
                // 命令发送
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Every keystroke writes command and recomposes the field; the text is not
                    // cleared after sending.
                    TextField(value = command, onValueChange = { command = it }, modifier = Modifier.weight(1f))
                    // Sends the text as typed, even when it is empty; onSendCommand decides what
                    // happens when no device is connected.
                    Button(onClick = { onSendCommand(command) }, modifier = Modifier.padding(start = 8.dp)) {
                        Text("发送")
                    }
                }
            }
        }
    }
}

package com.tellelix.server

import androidx.lifecycle.Lifecycle
import java.util.TimerTask

/**
 * The background work that NotificationActivity starts, each chosen by the index its caller gives.
 */

/** 3: one tick of the charge-state countdown; at zero the battery is read again and it starts over. */
class ServiceTimerTask(private val activity: NotificationActivity, private val index: Int) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            val left = activity.countdownSeconds.value - 1
            if (left > 0) {
                activity.countdownSeconds.value = left
            } else {
                activity.updateBatteryState()
                activity.countdownSeconds.value = activity.DEFAULT_COUNTDOWN
            }
        }
    }
}

/**
 * 0: the start-up worker ("bleThread"). It waits until the activity is set up, then connects the
 * Bluetooth device saved at the last run, in Bluetooth mode and with the Bluetooth permissions.
 */
class ActivityActionRunnable(private val activity: NotificationActivity, private val index: Int) : Runnable {
    override fun run() {
        try {
            while (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                Thread.sleep(100)
            }
        } catch (e: InterruptedException) {
            return
        }
        activity.runOnUiThread {
            val manager = activity.bluetoothConnectionManager
            val saved = manager.selectedDevice.value
            if (activity.connectionMode == ConnectionType.BLUETOOTH &&
                activity.permissionManager.hasBluetoothPermissions() &&
                !manager.isConnected() && saved != null && saved.address.isNotBlank()
            ) {
                manager.connectSelectedDevice()
            }
        }
    }
}

/** 2: sends a command to the USB device, off the main thread. */
class UsbCommandRunnable(
    private val activity: NotificationActivity,
    private val manager: UsbDeviceManager,
    private val command: String,
    private val index: Int
) : Runnable {
    override fun run() {
        manager.sendData(command.toByteArray())
    }
}

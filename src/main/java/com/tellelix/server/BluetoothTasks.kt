package com.tellelix.server

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import android.widget.Toast

/**
 * The runnables that BluetoothConnectionManager and GattCallback post to the main handler, each
 * chosen by the index its caller gives.
 */

/** Opens the GATT link to [device] on the main thread (index 0: the only one used). */
@SuppressLint("MissingPermission")
class ConnectTask(
    private val manager: BluetoothConnectionManager,
    private val address: String,
    private val device: BluetoothDevice,
    private val index: Int
) : Runnable {
    override fun run() {
        try {
            manager.deviceAddress = address
            manager.bluetoothGatt = device.connectGatt(manager.context, false, manager.gattCallback)
        } catch (e: Exception) {
            Logger.error("Bluetooth", "连接GATT失败: $address", e)
            manager.updateState(ConnectionState.FAILED)
        }
    }
}

/** 1: retries a refused write with [value] (the packet); 2: reconnects [value] (the device) after recovery. */
class DelayedTask(
    private val index: Int,
    private val manager: BluetoothConnectionManager,
    private val value: Any
) : Runnable {
    override fun run() {
        when (index) {
            1 -> manager.writeCharacteristic(value as ByteArray)
            else -> {
                // connect() releases the old gatt while recovery still keeps the queued data.
                manager.connect((value as BluetoothDeviceInfo).address)
                manager.recoveryInProgress = false
            }
        }
    }
}

/** 1: connect timeout; 2: write timeout; 3: scheduled reconnect. */
class TimeoutTask(private val manager: BluetoothConnectionManager, private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            1 -> if (manager.connectionState.value == ConnectionState.CONNECTING) {
                manager.releaseGatt()
                manager.updateState(ConnectionState.FAILED)
                manager.postMessage("蓝牙连接超时")
            }
            2 -> {
                synchronized(manager.queueLock) { manager.writeInProgress = false }
                manager.processWriteQueue()
            }
            else -> manager.selectedDevice.value?.let { manager.connect(it.address) }
        }
    }
}

/**
 * With a message: shows it to the user. With the board version (after a passed verification):
 * sends the screen size to the device.
 */
class StatusNotifier private constructor(
    private val manager: BluetoothConnectionManager,
    private val message: String,
    private val sendScreenSize: Boolean
) : Runnable {
    constructor(manager: BluetoothConnectionManager, message: String) : this(manager, message, false)
    constructor(version: String, manager: BluetoothConnectionManager) : this(manager, version, true)

    override fun run() {
        if (sendScreenSize) {
            manager.sendResolution(getScreenWidth(manager.context), getScreenHeight(manager.context))
        } else {
            Toast.makeText(manager.context, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Closes a released gatt. */
@SuppressLint("MissingPermission")
class GattDisconnectTask(private val gatt: BluetoothGatt, private val manager: BluetoothConnectionManager) : Runnable {
    override fun run() {
        try {
            gatt.close()
        } catch (e: Exception) {
            Logger.error("Bluetooth", "关闭GATT失败", e)
        }
    }
}

/** 7: discovers the services of a gatt that just connected. */
@SuppressLint("MissingPermission")
class IndexedRunnable(private val index: Int, private val gatt: BluetoothGatt) : Runnable {
    override fun run() {
        gatt.discoverServices()
    }
}

/** 3: reads the otg characteristic, whose value holds the device address. */
@SuppressLint("MissingPermission")
class IndexedPairRunnable(
    private val index: Int,
    private val manager: BluetoothConnectionManager,
    private val characteristic: BluetoothGattCharacteristic
) : Runnable {
    override fun run() {
        manager.bluetoothGatt?.readCharacteristic(characteristic)
    }
}

/** 2: the step 500 ms after service discovery: the address goes to verification. */
class ManagerRunnable(private val manager: BluetoothConnectionManager, private val index: Int) : Runnable {
    override fun run() {
        manager.verifyDevice()
    }
}

/** 1: one byte as two upper-case hex digits. */
class ByteFormatter(private val index: Int) : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02X".format(value)
}

object Logger {
    fun debug(tag: String, message: String) = Log.d(tag, message)
    fun info(tag: String, message: String) = Log.i(tag, message)
    fun error(tag: String, message: String, e: Exception) = Log.e(tag, message, e)
    fun log(message: String) = Log.i("Bluetooth", message)
}

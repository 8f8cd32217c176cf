/*
 * Keeps one process-wide connection to a USB device. It locates the device, asks the user for
 * access, claims interface 3 with its first OUT endpoint, and writes bytes through a serialized
 * queue. sendData connects if needed and runs verifyDevice. It then copies the bytes into
 * writeQueue, and drainQueue merges small packets up to 40 bytes. drainQueue posts one bulk
 * transfer to the main thread, and that transfer's completion drains again. The sending flag,
 * guarded by queueLock, keeps one transfer in flight. disconnect resets state and listener flags,
 * while closeQuietly closes only the connection and leaves listeners untouched.
 */
package com.tellelix.server

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

class UsbDeviceManager(private val context: Context) {
    companion object {
        /**
         * Volatile plus the double-checked lock in getInstance lets other threads see a fully
         * built instance.
         */
        @JvmField @Volatile
        var instance: UsbDeviceManager? = null

        /**
         * The same action string is used for the receiver filter and for the PendingIntent, so the
         * permission broadcast reaches the receiver registered in requestPermission.
         */
        const val ACTION_USB_PERMISSION = "com.tellelix.server.USB_PERMISSION"

        /**
         * 获取单例实例（线程安全）
         * @param context 应用上下文
         * @return 单例实例
         */
        fun getInstance(context: Context): UsbDeviceManager =
            instance ?: synchronized(this) {
                // The application context is stored so the singleton holds no Activity. Contexts
                // passed to later getInstance calls are ignored.
                instance ?: UsbDeviceManager(context.applicationContext).also { instance = it }
            }
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // USB设备状态
    var device: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpoint: UsbEndpoint? = null
    /**
     * True only after claimInterface succeeded; connect returns early while it is set.
     */
    var claimed = false
    /**
     * Filled in connect from getDeviceKey. While it is null, verifyDevice returns false without
     * any network call.
     */
    private var serialKey: String? = null // 存储设备Key

    // 写入队列
    @JvmField val writeQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * writeQueue is concurrent by itself, but the check-then-send steps on sending and the queue
     * need this lock to stay atomic.
     */
    @JvmField val queueLock = Any()
    @JvmField var sending = false

    /**
     * Every bulk transfer runs on this main-thread handler; disconnect removes its pending
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        // Initialised here because verifyDevice speaks its failure messages through TTSManager.
        TTSManager.init(context)
    }

    val listeners = mutableListOf<ConnectionListener>()

    // 设备类型常量
    private object DeviceVid {
        // OTG1 is matched in getDeviceType and OTG_MINI in connect, each paired with a product ID
        // below.
        const val OTG1 = 0x4349
        const val OTG_MINI = 0x4348
    }

    private object DevicePid {
        const val OTG_MINI_1 = 0x5537
        const val OTG_MINI_2 = 0x5537
    }

    /**
     * 通知所有监听器设备状态变化
     */
    fun notifyDeviceChanged(){
        // With no cached device, no callback fires.
        val device = this.device ?: return
        listeners.forEach { it.onUsbDeviceAttached(device) }
        // 自动检测权限
        if (hasPermission(device)) {
            // The permission callback fires only when access is already granted; otherwise
            // requestPermission has to be used.
            listeners.forEach { it.onUsbPermissionResult(device) }
        }
    }
    /**
     * 远程验证设备是否有效
     * @return true-设备有效，false-设备无效（已播报提示）
     */
    fun verifyDevice(): Boolean {
        val key = serialKey ?: return false
        val type = getDeviceType()
        // The reply string decides the outcome: "ok" accepts, "设备不存在" gets its own spoken message,
        // and any other reply gets the generic failure message. Speech is posted to the main
        // thread whatever thread calls this.
        val result = NetworkHelper.getNetworkHelper().c5d9e3b7a2f1(key, "2", type)
        if (result == "ok") {
            return true
        }
        if (result == "设备不存在") {
            Handler(Looper.getMainLooper()).post {
                TTSManager.getTTSManager().speak("不是正版FishHid")
            }
            return false
        }
        Handler(Looper.getMainLooper()).post {
            TTSManager.getTTSManager().speak("设备验证失败")
        }
        return false
    }
    /**
     * 断开USB连接并清理设备状态
     */
    fun disconnect() {
        try {
            // 清理写入队列和发送状态
            synchronized(queueLock) {
                writeQueue.clear()
                sending = false
                handler.removeCallbacksAndMessages(null)
            }
            // 释放接口
            usbInterface?.let { intf ->
                connection?.releaseInterface(intf)
            }
            // 关闭连接
            connection?.close()
            connection = null
            usbInterface = null
            endpoint = null
            claimed = false
            device = null
            // 通知所有监听器设备已断开
            listeners.forEach {
                // Listener fields are set directly; no listener method is called.
                it.isUsbDeviceConnected = false
                it.isUsbPermissionGranted = false
                it.usbDevice = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 静默关闭连接（不触发监听器回调）
     */
    fun closeQuietly() {
        // Unlike disconnect, this keeps device and the write queue. Release and close are guarded
        // separately, so close still runs if release throws.
        try {
            val intf = usbInterface
            val conn = connection
            if (intf != null && conn != null) {
                try {
                    conn.releaseInterface(intf)
                } catch (e: Exception) { /* 忽略 */
                }
            }
            try {
                connection?.close()
            } catch (e: Exception) { /* 忽略 */
            }
            connection = null
            usbInterface = null
            endpoint = null
            claimed = false
        } catch (e: Exception) { /* 忽略所有异常 */
        }
    }

    /**
     * 查找连接的USB设备
     * @return 找到的设备，未找到则返回null
     */
    fun refresh(): UsbDevice? {
        // Takes the first device with a non-zero vendor ID in the map's iteration order, without
        // comparing it to the known IDs.
        val found = usbManager.deviceList.values.firstOrNull { it.vendorId != 0 }
        verifyDevice()
        device = found
        return found
    }

    /**
     * 获取设备类型字符串
     * @return 设备类型标识
     */
    fun getDeviceType(): String {
        // Example: vid 0x4349 with pid 0x5537 gives "otgmini1.0". Any other device with both IDs
        // non-zero gives "otg1.0", and no device gives "".
        val vid = device?.vendorId ?: 0
        val pid = device?.productId ?: 0
        return when {
            (vid == DeviceVid.OTG1 && pid == DevicePid.OTG_MINI_1) -> {
            "otgmini1.0"
            }
            vid != 0 && pid != 0 -> {
                "otg1.0"
            }
            else -> ""
        }
    }

    /**
     * 获取设备唯一标识Key
     * @return 设备Key，未授权返回null
     */
    fun getDeviceKey(): String? {
        val d = device ?: return null
        // Reading the serial number needs USB permission, so an unpermitted device yields null
        // here instead of an exception later.
        if (!hasPermission(d)) {
            return null
        }
        return try {
            // 优先用序列号，无则用VID+PID
            val serial = d.serialNumber
            // Example: empty serial with vid 0x4349 and pid 0x5537 gives "VID:17225PID:21815",
            // since the IDs are printed in decimal.
            if (!serial.isNullOrEmpty()) serial
            else "VID:${d.vendorId}PID:${d.productId}"
        } catch (e: Exception) {
            try {
                "VID:${d.vendorId},PID:${d.productId}"
            } catch (e: Exception) {
                "未知设备"
            }
        }
    }

    /**
     * 向系统申请第一个USB设备（非零VID）的访问权限；授权结果通知所有监听器
     */
    fun requestPermission(context: Context) {
        // With no candidate device the method returns silently and no callback ever fires.
        val target = usbManager.deviceList.values.firstOrNull { it.vendorId != 0 } ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // The receiver handles a single broadcast and unregisters itself whatever the
                // answer was.
                receiverContext.unregisterReceiver(this)
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Only a grant updates device and notifies listeners; a denial produces no
                    // callback.
                    device = target
                    listeners.forEach { it.onUsbPermissionResult(target) }
                }
            }
        }
        context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // The PendingIntent is mutable so the system can add EXTRA_PERMISSION_GRANTED to the
        // broadcast.
        usbManager.requestPermission(target, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
    }

    fun hasPermission(device:UsbDevice): Boolean {
        return usbManager.hasPermission(device)
    }

    /**
     * 连接USB设备
     * @return 是否连接成功
     */
    fun connect(): Boolean {
        // With no cached device, refresh scans for one.
        val d = device ?: refresh() ?: return false
        if (!usbManager.hasPermission(d)) {
            return false
        }
        try {
            // When already claimed, returns true without notifying listeners again.
            if (claimed) return true
            connection = usbManager.openDevice(d)
            // Interface index 3 is fixed; a device with fewer interfaces throws here, and the
            // catch below disconnects.
            val iface = d.getInterface(3)
            var ep: UsbEndpoint? = null
            for (i in 0 until iface.endpointCount) {
                val e = iface.getEndpoint(i)
                if (e.direction == UsbConstants.USB_DIR_OUT) {
                    ep = e
                    break
                }
            }
            if (ep == null) {
                disconnect()
                return false
            }
            // force=true lets the claim detach a kernel driver bound to the interface.
            if (connection?.claimInterface(iface, true) == true) {
                usbInterface = iface
                endpoint = ep
                claimed = true
                // The key is read after the claim and checked remotely at once; a rejected device
                // is disconnected immediately.
                serialKey = getDeviceKey()
                if (!verifyDevice()) {
                    disconnect()
                    return false
                }
                val vid = device?.vendorId ?: 0
                val pid = device?.productId ?: 0
                // Only this exact vendor/product pair sets the flag handed to NetworkHelper along
                // with this manager.
                val isOtgMini = vid == DeviceVid.OTG_MINI && pid == DevicePid.OTG_MINI_2
                NetworkHelper.getNetworkHelper().setUsbManager(this,isOtgMini)
            } else {
                disconnect()
                return false
            }
        } catch (e: Exception) {
            disconnect()
            return false
        }
        // 通知权限授予
        try {
            // A listener that throws tears down the connection that has just been made, and
            // connect returns false.
            listeners.forEach { it.onUsbPermissionResult(d) }
            listeners.forEach { it.onUsbDeviceAttached(d) }
        } catch (e: Exception) {
            disconnect()
            return false
        }
        return true
    }

    /**
     * 处理写入队列（合并小包数据）
     * @return 连接无效时返回false
     */
    fun drainQueue(): Boolean {
        synchronized(queueLock) {
            // 如果正在发送或队列为空，直接返回
            if (sending || writeQueue.isEmpty()) {
                return true
            }
            var data = writeQueue.poll() ?: return true
            // 如果数据包小于40字节且队列中还有数据，尝试合并
            if (data.size < 40 && writeQueue.isNotEmpty()) {
                val combined = ArrayList<Byte>()
                combined.addAll(data.toList())
                while (combined.size < 40 && writeQueue.isNotEmpty()) {
                    val next = writeQueue.peek() ?: break
                    if (combined.size + next.size <= 40) {
                        writeQueue.poll()
                        combined.addAll(next.toList())
                    } else {
                        break
                    }
                }
                data = combined.toByteArray()
            }
            val ep = endpoint
            val conn = connection
            if (ep == null || conn == null) {
                // 连接无效，清空队列
                writeQueue.clear()
                sending = false
                return false
            }
            // Set before posting, so concurrent sendData calls only enqueue and leave the draining
            // to the running cycle.
            sending = true
            handler.post {
                // 在主线程写入数据，完成后继续处理队列
                try {
                    val currentEndpoint = endpoint
                    val currentConnection = connection
                    if (currentEndpoint != null && currentConnection != null) {
                        // Timeout is 1000 ms. The transfer result is ignored, so a failed write is
                        // dropped and the queue moves on.
                        currentConnection.bulkTransfer(currentEndpoint, data, data.size, 1000)
                    }
                } catch (e: Exception) {
                }
                synchronized(queueLock) {
                    sending = false
                }
                // Each follow-up transfer is posted rather than run inline, so draining does not
                // grow the stack.
                drainQueue()
            }
            return true
        }
    }

    /**
     * 发送数据（自动处理连接和队列）
     * @param data 待发送数据
     * @return 是否提交发送成功
     */
    fun sendData(data: ByteArray): Boolean {
        // 自动连接
        if (!claimed) {
            if (!connect()) {
                return false
            }
        }
        // 验证设备
        if (!verifyDevice()) {
            return false
        }
        synchronized(queueLock) {
            // 添加到队列
            val dataCopy = data.copyOf()
            writeQueue.offer(dataCopy)
            // 如果未在发送，启动发送
            return if (!sending) {
                drainQueue()
            } else {
                // A transfer is already in flight, and its completion will drain this packet.
                true
            }
        }
    }
}

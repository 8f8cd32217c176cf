/*
 * Manages a single USB device. It finds the device, opens a connection on interface index 3 and
 * its first OUT endpoint, reads a serial number, checks it through a remote call, and then sends
 * bytes by bulk transfer. Outgoing data enters a bounded queue through sendData. drainSendQueue
 * merges small packets and posts one send at a time to a main-thread handler, and the transmitting
 * flag keeps a second send from starting. usbDevice must be set, by initDevice or by findDevice
 * inside openConnection, before opening, and the serial must be read before verifyDevice can pass.
 * closeConnection, disconnectDevice and releaseResources each tear down a different amount of
 * state.
 */
package com.tellelix.hidmodule

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.encrypted.BytePool
import com.encrypted.DelayedTask
import com.encrypted.DeviceListener
import com.encrypted.HelperCompanion
import com.encrypted.Logger
import com.tellelix.server.NotificationActivity
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Only one device is tracked at a time; releaseResources also resets the companion's instance
 * field to null.
 */
class UsbDeviceManager(private val context: Context) {


    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Read by openConnection, getDeviceModel, isTargetDevice and readSerialNumber; closeConnection
     * and releaseResources clear it, but disconnectDevice keeps it so a later openConnection can
     * reuse the device.
     */
    private var usbDevice: UsbDevice? = null
    /**
     * openConnection assigns the connection first, then the interface and endpoint only after a
     * successful claim; disconnectDevice and closeConnection null all three together.
     */
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var usbEndpoint: UsbEndpoint? = null
    // 跟踪设备连接状态
    private var connected = false
    // 存储设备序列号
    private var serialNumber: String? = null

    // 发送队列和传输状态标志
    private val sendQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Guarded by queueLock; true from the moment drainSendQueue posts a send until that posted
     * block has finished running.
     */
    private var transmitting = false
    private val queueLock = Object()
    /**
     * Posted sends run on the main thread, so DelayedTask(5, ...) executes there, one packet at a
     * time.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * sendData drops the oldest entry when 150 are already queued before it adds one, so the queue
     * never holds more than 150 packets.
     */
    private val maxQueueSize = 150  // 最大队列大小，防止内存溢出
    // 状态同步锁
    private val stateLock = Object()

    // 通过批量传输写入数据
    fun writeBytes(data: ByteArray): Boolean {
        try {
            // The result is null when there is no connection, which counts as failure without
            // touching connected. A short count also fails, for example 30 of 40 bytes sent.
            val result =usbConnection?.bulkTransfer(usbEndpoint, data, data.size, 3000)
            if (result != null && result == data.size) {
                Logger.info("UsbDeviceManager", "自定义数据发送成功，字节数: $result")
                return true
            } else {
                Logger.error("UsbDeviceManager", "自定义数据发送失败，错误码: $result")
                // 传输错误时重置连接状态
                if (result == -1) {
                    Logger.warn("UsbDeviceManager", "USB传输错误，可能需要重新连接")
                    setConnected(false)
                }
                return false
            }

        } catch (e: Exception) {
            Logger.error("UsbDeviceManager", "数据传输过程中发生异常: ${e.message}")
            // 发生异常，重置连接状态
            setConnected(false)
            return false
        }
    }

    /**
     * 验证设备是否合法
     */
    fun verifyDevice(): Boolean {
        // The serial is set by readSerialNumber inside openConnection; without it verification
        // fails and no remote call is made.
        val deviceId = this.serialNumber ?: return false
        val type = "2" // 默认设备类型
        val model = getDeviceModel()

        // 上传设备信息到服务器
        val responseData = HelperCompanion.instance().uploadDeviceInfoRemote(deviceId, type, model)

        // Only the exact string "ok" passes. One specific rejection text and any other answer both
        // fail and post a DelayedTask with code 6 to the main looper; the two failure paths differ
        // only in the message passed.
        return if (responseData == "ok") {
            Logger.info("UsbDeviceManager", "设备验证通过: $deviceId, 类型: $type, 型号: $model")
            true
        } else if (responseData == "设备不存在") {
            Logger.error("UsbDeviceManager", "不是正版FishHid")
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(DelayedTask(6,this,"不是正版FishHid"))
            false
        }else{
            Logger.error("UsbDeviceManager", responseData)
            Logger.error("UsbDeviceManager", "设备验证失败")
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(DelayedTask(6,this,"设备验证失败"))

            false
        }
    }
    /**
     * 处理发送队列中的数据
     */
    fun drainSendQueue(): Boolean {
        // 在队列处理开始时添加锁以确保线程安全
        synchronized(queueLock) {
            // Returns true both when idle with nothing queued and when a send is in flight, since
            // the in-flight send drains again when it ends.
            if (transmitting || sendQueue.isEmpty()) {
                return true
            }

            // 从队列获取下一个完整数据包
            var completePacket = sendQueue.poll() ?: return true

            // 合并小数据包，合并后不超过40字节
            if (completePacket.size < 40 && !sendQueue.isEmpty()) { // 如果数据包太小，尝试合并更多数据
                // 创建包含当前数据的可变字节列表
                val combinedList = ArrayList<Byte>()
                combinedList.addAll(completePacket.toList())

                // 直到达到理想大小或队列为空
                while (combinedList.size < 40 && !sendQueue.isEmpty()) {
                    // Peeks before polling, so a packet that would overflow stays at the head in
                    // order. Example: heads of 10, 20 and 15 bytes give 10, then 30, then
                    // 30+15=45>40 stops the loop, and the 15-byte packet waits for the next drain.
                    val nextPacket = sendQueue.peek() ?: break
                    // 防止合并过大的数据包
                    if (combinedList.size + nextPacket.size > 40) break
                    
                    sendQueue.poll()
                    combinedList.addAll(nextPacket.toList())
                    Logger.info("UsbDeviceManager", "合并了数据包，当前大小: ${combinedList.size}")
                }
                
                // 将合并后的List转回ByteArray
                completePacket = combinedList.toByteArray()
                Logger.info("UsbDeviceManager", "最终合并后的数据包大小: ${completePacket.size}")
            }

            // 检查USB连接和端点是否有效
            if (usbEndpoint == null || usbConnection == null) {
                Logger.error("UsbDeviceManager", "USB端点或连接为空")
                sendQueue.clear() // 清空队列
                transmitting = false
                return false
            }

            // While this flag is set, further drains return at once. The posted send clears it and
            // drains again; closeConnection and releaseResources also clear it.
            transmitting = true

            // 打印十六进制数据
            val hexString = StringBuilder()
            for (b in completePacket) {
                // For a Byte, %02X prints the unsigned value, so -1 is logged as "FF".
                hexString.append(String.format("%02X ", b))
            }
            Logger.info("UsbDeviceManager", "发送数据的十六进制格式: $hexString")  

            // 发送合并后的完整数据包
            handler.post {
                // run() is called directly inside the posted block, so transmitting is cleared
                // only after the task returns.
                DelayedTask(5, this, completePacket).run()
                synchronized(queueLock) { transmitting = false }
                drainSendQueue()
            }
            return true
        }
    }
    /**
     * 通知设备已连接
     */
    fun notifyDeviceAttached() {
        // Returns silently without a current device. Each listener is cast to
        // NotificationActivity, so every registered listener must be one.
        val device = usbDevice ?: return
        for (ntif in listeners){
            (ntif as NotificationActivity).onDeviceAttached(device)
        }

        // Permission-granted callbacks fire only when permission is already held; no request is
        // made here.
        val hasPermission = usbManager.hasPermission(device)
        if (hasPermission) {
            for (ntif in listeners){
                (ntif as NotificationActivity).onPermissionGranted(device)
            }
        }
    }

    // 更新连接状态
    fun setConnected(status: Boolean) {
        synchronized(stateLock) {
            // Every change of connected in this class goes through here and is logged.
            connected = status
            Logger.info("UsbDeviceManager", "USB连接状态变更: $status")
        }
    }

    // 释放所有资源
    fun releaseResources() {
        // This is the fullest teardown. Unlike closeConnection, it also drops listeners, the
        // serial and the singleton, but it leaves the listeners' state fields unchanged.
        Logger.info("UsbDeviceManager", "开始清理UsbDeviceManager资源")
        
        try {
            // 关闭USB连接
            disconnectDevice()
            
            // 清除数据队列
            synchronized(queueLock) {
                sendQueue.clear()
                transmitting = false
                // A null token removes every callback and message on this handler, including
                // posted sends, so none runs later against cleared state.
                handler.removeCallbacksAndMessages(null) // 移除所有未处理的消息
            }
            
            // 清除监听器
            listeners.clear()
            
            // 清除设备信息
            usbDevice = null
            serialNumber = null
            
            // 重置单例实例
            synchronized(UsbDeviceManager::class.java) {
                // Locks on the class object while writing the volatile singleton field.
                instance = null
            }
            
            Logger.info("UsbDeviceManager", "UsbDeviceManager资源清理完成")
        } catch (e: Exception) {
            Logger.error("UsbDeviceManager", "清理UsbDeviceManager资源时出错", e)
        }
    }

    /**
     * 关闭USB连接
     */
    fun closeConnection() {
        // Unlike disconnectDevice, this also empties the queue, cancels pending posts, forgets
        // usbDevice and resets each listener's connected, permission and device state.
        try {
            // 清空发送队列和重置传输状态
            synchronized(queueLock) {
                sendQueue.clear()
                transmitting = false
                handler.removeCallbacksAndMessages(null)
            }
            
            // 释放接口
            usbInterface?.let {
                // The interface is released before close, while the connection is still open.
                usbConnection?.releaseInterface(it)
            }
            
            // 关闭连接
            usbConnection?.close()
            usbConnection = null
            usbInterface = null
            usbEndpoint = null
            
            // 重置连接状态
            setConnected(false)

            usbDevice = null
            Logger.info("UsbDeviceManager", "USB连接已关闭")
            for (ntif in listeners){
                // Every listener must be a NotificationActivity, or the cast throws and lands in
                // the catch below, leaving later listeners unreset.
                val activity = ntif as NotificationActivity
                activity.connectedState.value = false
                activity.permissionState.value = false
                activity.deviceState.value = null
            }

        } catch (e: Exception) {
            Logger.error("UsbDeviceManager", "关闭USB连接出错: ${e.message}")
        }
    }

    /**
     * 断开USB设备连接
     */
    fun disconnectDevice() {
        Logger.info("UsbDeviceManager", "正在断开USB设备连接...")
        
        // Release and close each have their own try, so a failed release still closes the
        // connection, and the fields are nulled in any case.
        try {
            // 释放接口
            if (usbInterface != null && usbConnection != null) {
                try {
                    usbConnection?.releaseInterface(usbInterface)
                    Logger.info("UsbDeviceManager", "已释放USB接口")
                } catch (e: Exception) {
                    Logger.error("UsbDeviceManager", "释放USB接口失败", e)
                }
            }
            
            // 关闭连接
            try {
                usbConnection?.close()
                Logger.info("UsbDeviceManager", "已关闭USB连接")
            } catch (e: Exception) {
                Logger.error("UsbDeviceManager", "关闭USB连接失败", e)
            }
            
            // 重置变量
            usbConnection = null
            usbInterface = null
            usbEndpoint = null
            
            // 更新连接状态
            setConnected(false)

            Logger.info("UsbDeviceManager", "USB设备已断开连接")
        } catch (e: Exception) {
            Logger.error("UsbDeviceManager", "断开USB设备连接时发生错误", e)
        }
    }

    /**
     * 查找已连接的USB设备
     */
    fun findDevice(): UsbDevice? {
        // Picks the first device in the map's iteration order with a nonzero vendor ID, with no
        // product filter.
        val deviceList = usbManager.deviceList.values
        var found: UsbDevice? = null
        for (device in deviceList) {
            // 选取第一个VID不为0的设备
            val vid = device.vendorId
            if (vid != 0){
                found = device
                break
            }
        }
        // Stored even when null, so a failed search clears the previous device.
        usbDevice = found
        Logger.info("UsbDeviceManager", "找到USB设备: ${found?.deviceName}")
        return found
    }

    fun getDeviceModel(): String {
        // A missing device reads as 0/0, which gives the empty model string.
        val vid = usbDevice?.vendorId ?: 0
        val pid = usbDevice?.productId ?: 0

        val manufacturerName = usbDevice?.manufacturerName

        //模型判断
        return when {
            // Example: vid 17225 with pid 21815 gives otgmini1.0 whatever the manufacturer; any
            // other nonzero pair gives otgminipro1.0 when the manufacturer name equals one fixed
            // string, and otg1.0 otherwise.
            vid == 17225 && pid == 21815  -> "otgmini1.0"
            vid!= 0 && pid != 0  -> if (manufacturerName == "Rapoo") "otgminipro1.0" else "otg1.0"
            else -> ""
        }
    }

    // 读取设备序列号，依次尝试多种方式
    fun readSerialNumber(): String? {
        // Each round tries three sources in order: the UsbDevice serial, the connection's serial,
        // then raw descriptor reads. The first acceptable answer returns at once.
        val device = usbDevice ?: return null

        if (!checkPermission(device)) {
            Logger.warn("UsbDeviceManager", "获取序列号失败：没有USB设备权限")
            return null
        }
        
        // 设置重试次数和重试延迟
        var retryCount = 3
        // Up to 3 rounds, with sleeps of 100 ms and then 200 ms between them, so a full failure
        // sleeps about 300 ms on the calling thread.
        var delay = 100L // 初始延迟为100ms
        
        // 首先尝试方法1: 通过UsbDevice.getSerialNumber获取（标准Android API）
        var serialNumber: String? = null
        
        while (retryCount > 0) {
            try {
                // 4-retryCount numbers the attempts 1, 2 and 3.
                Logger.info("UsbDeviceManager", "尝试获取序列号 (第 ${4-retryCount} 次)")
                // 方法1: 通过标准API获取
                try {
                    serialNumber = device.serialNumber
                    if (!serialNumber.isNullOrEmpty()) {
                        Logger.info("UsbDeviceManager", "方法1成功获取序列号: $serialNumber")
                        return serialNumber
                    }
                } catch (e: SecurityException) {
                    // 捕获并记录安全异常，特别是涉及Binder权限的问题
                    Logger.warn("UsbDeviceManager", "方法1获取序列号权限不足: ${e.message}")
                } catch (e: Exception) {
                    Logger.warn("UsbDeviceManager", "方法1获取序列号异常: ${e.message}")
                }

                // 方法2: 通过已有连接或新打开的连接获取
                val connection = usbConnection ?: usbManager.openDevice(device)
                if (connection != null) {
                    try {
                        try {
                            serialNumber = connection.serial
                            if (!serialNumber.isNullOrEmpty()) {
                                Logger.info("UsbDeviceManager", "方法2成功获取序列号: $serialNumber")
                                return serialNumber
                            }
                        } catch (e: Exception) {
                            Logger.warn("UsbDeviceManager", "方法2获取序列号异常: ${e.message}")
                        }

                        // 方法3: 使用控制传输获取字符串描述符
                        try {
                            // In the standard 18-byte USB device descriptor, offset 16 holds the
                            // serial string index, and 0 means the device has no serial string.
                            val deviceDescriptor = ByteArray(18)
                            // 请求6为GET_DESCRIPTOR，0x100为设备描述符
                            val result = connection.controlTransfer(
                                UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_STANDARD,
                                6,
                                0x100,
                                0, deviceDescriptor, deviceDescriptor.size, 1000
                            )

                            // A short read leaves offset 16 unfilled, so the descriptor is used
                            // only if all 18 bytes arrived.
                            if (result >= deviceDescriptor.size) {
                                // 序列号字符串描述符索引通常在字节17
                                val serialIndex = deviceDescriptor[16].toInt() and 0xFF
                                if (serialIndex > 0) {
                                    val serialData = ByteArray(255)
                                    // 0x300为字符串描述符
                                    val serialResult = connection.controlTransfer(
                                        UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_STANDARD,
                                        6,
                                        0x300 or serialIndex,
                                        0, serialData, serialData.size, 1000
                                    )

                                    // The first 2 bytes are the header. For example, an 18-byte
                                    // reply leaves 16 bytes, which is 8 UTF-16 characters.
                                    if (serialResult > 2) {
                                        // 前两个字节是描述符头，后面是UTF-16LE编码的字符串
                                        val serialStr = String(serialData, 2, serialResult - 2, Charsets.UTF_16LE)
                                            .trim()
                                        
                                        // Accepted only when every character is a letter, a digit,
                                        // '-', '_' or '.'; anything else falls through to a retry.
                                        if (serialStr.isNotEmpty() && serialStr.all { 
                                            Character.isLetterOrDigit(it) || it in "-_."
                                        }) {
                                            Logger.info("UsbDeviceManager", "方法3通过描述符获取序列号: $serialStr")
                                            return serialStr
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Logger.warn("UsbDeviceManager", "方法3读取描述符失败: ${e.message}")
                        }
                    } finally {
                        // 只关闭本方法临时打开的连接
                        if (connection != usbConnection) {
                            try {
                                connection.close()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

                // 所有方法都失败，准备重试
                if (serialNumber.isNullOrEmpty()) {
                    // All three sources came up empty, so the method counts down and backs off,
                    // doubling the delay each time.
                    retryCount--
                    if (retryCount > 0) {
                        // 延迟后重试，采用指数退避策略
                        Thread.sleep(delay)
                        delay *= 2
                    }
                } else {
                    // 成功获取到序列号
                    return serialNumber
                }
            } catch (e: Exception) {
                // An exception also uses up a round, but with no sleep before the next one.
                Logger.error("UsbDeviceManager", "获取USB设备序列号失败 (第 ${4-retryCount} 次)", e)
                retryCount--
                
                if (retryCount == 0) {
                    Logger.error("UsbDeviceManager", "所有尝试均失败，返回备用设备信息")
                    return null
                }
            }
        }
        return null
    }
 
    fun checkPermission(device: UsbDevice): Boolean {
        return usbManager.hasPermission(device)
    }
    // 初始化USB设备连接
    fun initDevice(device: UsbDevice) {
        // Order of steps: drop any old link, adopt the device, then open, which itself reads the
        // serial and verifies. The device is verified again before being marked connected. A
        // failed open returns without closeConnection.
        Logger.info("UsbDeviceManager", "正在初始化USB设备连接...")

        try {
            // 先断开任何现有连接
            disconnectDevice()
            usbDevice = device
            // 尝试打开设备连接
            val success = openConnection()
            if (!success) {
                Logger.error("UsbDeviceManager", "打开USB连接失败")
                return
            }

            // 验证设备合法性
            if (verifyDevice()) {
                setConnected(true)
                Logger.info("UsbDeviceManager", "USB设备连接初始化完成")
            } else {
                Logger.error("UsbDeviceManager", "USB设备验证失败")
                closeConnection()
            }
        } catch (e: Exception) {
            Logger.error("UsbDeviceManager", "初始化USB设备连接时发生错误", e)
            closeConnection() // 确保失败时清理资源
        }
    }
    
    /**
     * 判断是否为目标设备
     * @return 如果VID=0x4348且PID=0x5537则返回true，否则返回false
     */
     fun isTargetDevice(): Boolean {
        // A missing device reads as 0/0 and so is never a target.
        val vid = usbDevice?.vendorId ?: 0
        val pid = usbDevice?.productId ?: 0
        
        val isTarget = (vid == 0x4348 && pid == 0x5537)
        
        Logger.info("UsbDeviceManager", "设备VID=$vid, PID=$pid, 是否为目标设备: $isTarget")
        
        return isTarget
    }

    /**
     * Private list that is only iterated and cleared here; each element is cast to
     * NotificationActivity when notified.
     */
    private val listeners = mutableListOf<DeviceListener>()

    // 打开USB连接并通知各监听器
    fun openConnection(): Boolean {
        // The fallback findDevice also overwrites usbDevice.
        val dev = usbDevice ?: findDevice()



        if (dev == null) {
            return false
        }

        val manager = usbManager

        if (!manager.hasPermission(dev)) {
            Logger.warn("UsbDeviceManager", "无权限访问设备")
            return false
        }

        return try {
            // A true connected flag returns before reopening, so reopening happens only after
            // something has cleared it, such as a -1 result in writeBytes.
            if (connected) {
                Logger.info("UsbDeviceManager", "USB设备已连接")
                return true
            }

            // 打开设备连接（先关闭传输出错后留下的旧连接）
            usbConnection?.close()
            // Any connection left after a transfer error is closed first so it is not orphaned.
            usbConnection = manager.openDevice(dev)

            // 获取索引为3的接口
            val intf = dev.getInterface(3)

            // 查找输出端点
            var endpoint: UsbEndpoint? = null
            for (i in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(i)

                // Takes the first OUT endpoint without checking its transfer type.
                if (ep.direction == UsbConstants.USB_DIR_OUT) {
                    endpoint = ep
                    break
                }
            }



            if (endpoint == null) {
                closeConnection()
                return false
            }

            // 声明接口
            if (usbConnection?.claimInterface(intf, true) != true) {
                Logger.error("UsbDeviceManager", "无法声明USB接口")
                closeConnection()
                return false
            }

            // 保存接口和端点
            usbInterface = intf
            usbEndpoint = endpoint
            // connected is set before the serial read and verification, so a failed verification
            // relies on closeConnection to clear it again.
            setConnected(true)
            Logger.info("UsbDeviceManager", "USB连接已建立")

            
            // 读取设备序列号
            this.serialNumber = readSerialNumber()
            
            // 验证设备是否合法
            if (!verifyDevice()) {
                closeConnection()
                return false
            }

            val isTarget = isTargetDevice()
            // 使用HelperCompanion回调
            HelperCompanion.instance().onConnectionChanged(this@UsbDeviceManager ,isTarget)
            for (ntif in listeners){
                (ntif as NotificationActivity).onPermissionGranted(dev)
            }
            for (ntif in listeners){
                (ntif as NotificationActivity).onDeviceAttached(dev)
            }

            
            return true
        } catch (e: Exception) {
            Logger.error("UsbDeviceManager", "建立USB连接失败: ${e.message}")
            closeConnection()
            return false
        }
    }
    /**
     * 发送数据到USB设备
     * @param data 要发送的数据
     * @return 如果成功则返回true,否则返回false
     */
    fun sendData(data: ByteArray): Boolean {
        // 重用现有方法检查和打开连接
        if (!connected && !openConnection()) {
            return false
        }

        // 验证设备合法性
        if (!verifyDevice()) {
            return false
        }

        synchronized(queueLock) {
            // 检查队列大小，如果超过最大值则移除最旧的数据包
            if (sendQueue.size >= maxQueueSize) {
                // When full, the oldest packet is dropped rather than the new one being rejected.
                sendQueue.poll() // 移除最旧的数据包
                Logger.warn("UsbDeviceManager", "发送队列已满，丢弃最旧数据包")
            }
            
            // 将数据完整复制并加入队列（确保每个数据包都是独立的）
            val packetCopy = data.copyOf()
            sendQueue.offer(packetCopy)

            // 打印十六进制数据
            val hexString = StringBuilder()
            for (b in packetCopy) {
                hexString.append(String.format("%02X ", b))
            }
            Logger.info("UsbDeviceManager", "数据已加入发送队列: $hexString (队列大小: ${sendQueue.size})")

            // 如果没有正在传输，则开始处理队列
            return if (!transmitting) {
                // The lock is reentrant, so drainSendQueue can take queueLock again on this same
                // thread.
                drainSendQueue()
            } else {
                true // 已在传输中，数据将由现有传输过程处理
            }
        }
    }
    // 单例实例
    companion object {
        /**
         * Volatile makes a write by releaseResources visible to other threads at once.
         */
        @Volatile
        var instance: UsbDeviceManager? = null
        var pool = BytePool(8)
    }
}

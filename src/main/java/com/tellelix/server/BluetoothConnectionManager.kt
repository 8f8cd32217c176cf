/*
 * Manages one Bluetooth LE link: it scans for nearby devices, keeps a selected device, opens a
 * GATT connection, and sends bytes through a queued, one-at-a-time write path. The GATT and
 * characteristic references, the write queue (guarded by queueLock) and the recoveryInProgress and
 * autoReconnectEnabled flags are the shared state that the connect, write, recovery and release
 * paths all read and change. Timed work (connect timeout, write timeout, reconnect, delayed
 * recovery steps, status messages) is posted to mainHandler as task objects, which are kept in
 * fields so that disconnect() and cleanup() can remove them. Callers get one shared instance from
 * getInstance(), and cleanup() drops it so the next call builds a fresh one.
 */
package com.tellelix.server

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Nothing in this class checks runtime Bluetooth permissions, so callers must hold them before
 * scanning, connecting or writing, or the platform throws SecurityException.
 */
@SuppressLint("MissingPermission")
class BluetoothConnectionManager internal constructor(internal val context: Context) {
    // 状态流
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * isConnected() reads this field rather than the flow, so any new state change must set both,
     * as updateState does.
     */
    private var _connectionState: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Every delayed task in this class is posted here, so they all run one at a time on the main
     * thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    private val _connectionStateFlow: MutableStateFlow<ConnectionState> =
        MutableStateFlow<ConnectionState>(_connectionState)
    val connectionState: StateFlow<ConnectionState> = _connectionStateFlow
    private val _selectedDevice: MutableStateFlow<BluetoothDeviceInfo?> =
        MutableStateFlow<BluetoothDeviceInfo?>(null)
    val selectedDevice: StateFlow<BluetoothDeviceInfo?> = _selectedDevice
    /**
     * Sent to the server by verifyDevice and handed to StatusNotifier once verification passes.
     */
    @JvmField var _firmwareVersion = "beta1.0"
    /**
     * Gate for scheduleReconnect: disconnect() and cleanup() turn it off, and
     * connectSelectedDevice() turns it back on.
     */
    @JvmField var autoReconnectEnabled = true
    
    // 写入队列和配置
    private val _writeBuffer = MutableSharedFlow<ByteArray>(extraBufferCapacity = 6)
    /**
     * Only touched by cleanup(), which clears it under its own monitor.
     */
    private val deviceCache = ArrayList<BluetoothDeviceInfo>()
    /**
     * Pending packets, oldest first. writeCharacteristic keeps it at no more than maxQueueSize
     * entries by dropping the oldest, and processWriteQueue takes from the head.
     */
    private val writeQueue = ConcurrentLinkedQueue<ByteArray>()
    @JvmField val queueLock = Any() // 用于同步访问队列

    // 连接参数
    private val maxQueueSize = 150 // 最大队列大小
    /**
     * Delay before the write-timeout task posted by startWriteTimeout() runs.
     */
    private val writeTimeoutMs = 3000L // 写入超时时间
    /**
     * After this many failed write starts, processWriteQueue stops retrying and calls
     * startRecovery().
     */
    private val maxWriteRetries = 3 // 最大重试次数
    /**
     * How long delayedReconnect waits before posting its reconnect step.
     */
    private val connectDelayMs = 500L // 断开后再次连接的延迟时间
    private val retryDelayMs = 300L // 重试延迟时间
    
    // GATT 核心组件
    internal val gattCallback = GattCallback(this)
    /**
     * Reads and writes go ahead only when both this and gattCharacteristic are non-null;
     * releaseGatt() nulls both unless a recovery is running.
     */
    internal var bluetoothGatt: BluetoothGatt? = null
    @JvmField var gattCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * verifyDevice() does nothing while this is null.
     */
    @JvmField var deviceAddress: String? = null
    // 是否处于连接恢复流程中
    internal var recoveryInProgress = false
    
    // 重连相关
    @JvmField var reconnectScheduled = false
    private var reconnectTask: TimeoutTask? = null
    /**
     * Raised by each scheduled reconnect and used as the backoff exponent; only disconnect() and
     * cleanup() reset it here.
     */
    @JvmField var reconnectAttempts = 0
    /**
     * Once above 3, scheduleReconnect doubles its base delay from 5000 ms to 10000 ms.
     */
    @JvmField var consecutiveFailures = 0
    
    // 超时管理
    private var connectTimeoutTask: TimeoutTask? = null
    /**
     * While true, processWriteQueue sends nothing and new packets just wait in the queue.
     */
    @JvmField var writeInProgress = false
    private var writeTimeoutTask: TimeoutTask? = null
    // 写入失败计数
    private var writeFailures = 0

    /**
     * Holds the task posted by delayedReconnect.
     */
    private var pendingTask: DelayedTask? = null

    // 设备通知消息（GattCallback 写入）
    @JvmField val receivedMessages = ArrayList<String>()
    @JvmField val messageSink = MutableSharedFlow<String>(extraBufferCapacity = 16)

    // BLE 扫描
    private val _discoveredDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BluetoothDevice>> = _discoveredDevices
    private var scanning = false
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Results arrive repeatedly for the same device, so a device is added only if its
            // address is not already listed. A new list is assigned each time, which makes the
            // StateFlow emit.
            if (_discoveredDevices.value.none { it.address == device.address }) {
                _discoveredDevices.value = _discoveredDevices.value + device
            }
        }
    }

    fun isScanning(): Boolean = scanning

    fun startScan() {
        // Returns without changing anything when there is no adapter or no LE scanner.
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return
        // Clears the previous results so each scan starts from an empty list.
        _discoveredDevices.value = emptyList()
        scanner.startScan(scanCallback)
        scanning = true
    }

    fun stopScan() {
        // Calling stopScan before startScan, or calling it twice, is harmless because of this
        // flag.
        if (!scanning) return
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanning = false
    }

    /** Sets the state field and its flow together, as every state change here does. */
    fun updateState(state: ConnectionState) {
        _connectionState = state
        _connectionStateFlow.value = state
    }

    /**
     * startRecovery() calls this when there is no GATT to disconnect; the reconnect step runs
     * connectDelayMs (500 ms) later on the main thread.
     */
    fun delayedReconnect(device: BluetoothDeviceInfo) {
        val delay = connectDelayMs
        
        // 步骤3: 等待一段时间后开始重连
        Logger.debug("Bluetooth", "步骤3: 等待${delay}ms后开始重连")
        // The task is kept in pendingTask so that disconnect(), startRecovery() and cleanup() can
        // remove it from the handler.
        pendingTask = DelayedTask(2, this, device)
        mainHandler.postDelayed(pendingTask!!, delay)
    }

    private fun logInfo(message: String) = Logger.info("Bluetooth", message)
    private fun logDebug(message: String) = Logger.debug("Bluetooth", message)
    private fun logError(message: String, e: Exception) = Logger.error("Bluetooth", message, e)

    fun postMessage(message: String) {
        // Posted rather than shown directly, so the message is delivered on the main thread
        // whichever thread calls this.
        mainHandler.post(StatusNotifier(this, message))
    }

    fun getBondedDevices(): List<BluetoothDeviceInfo> {
        val devices = mutableListOf<BluetoothDeviceInfo>()
        // Returns an empty list when there is no adapter; a device without a name is listed as the
        // fallback name.
        bluetoothAdapter?.bondedDevices?.forEach { device ->
            devices.add(BluetoothDeviceInfo(
                device.name ?: "未知设备",
                device.address
            ))
        }
        return devices
    }

    fun isConnected(): Boolean = _connectionState == ConnectionState.CONNECTED

    fun selectDevice(device: BluetoothDeviceInfo) {
        _selectedDevice.value = device
        Logger.debug("Bluetooth", "选中设备: $device")
    }

    fun selectDeviceByAddress(address: String) {
        // Bonded devices are checked first; otherwise the adapter builds a device object from the
        // raw address.
        val device = getBondedDevices().firstOrNull { it.address == address }
        if (device != null) {
            selectDevice(device)
        } else {
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // the catch below logs.
                val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(address)
                if (bluetoothDevice != null) {
                    val newDevice = BluetoothDeviceInfo(
                        bluetoothDevice.name ?: "未知设备",
                        address
                    )
                    selectDevice(newDevice)
                } else {
                    logInfo("无效的蓝牙地址: $address")
                }
            } catch (e: Exception) {
                logError("根据地址选择设备失败: $address", e)
            }
        }
    }

    // 连接设备
    fun connect(address: String): Boolean {
        // Accepts only six colon-separated hex pairs such as "AA:BB:CC:DD:EE:FF", in either case.
        // getRemoteDevice takes uppercase only, so the address is upper-cased for it.
        if (address.isBlank() || !address.matches(Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"))) {
            Logger.info("BluetoothManager", "无效的蓝牙地址: '$address'")
            return false
        }
        
        val device = bluetoothAdapter?.getRemoteDevice(address.uppercase())
        // A missing adapter lands here too and is reported as FAILED.
        if (device == null) {
            logInfo("未找到设备: $address")
            _connectionState = ConnectionState.FAILED
            _connectionStateFlow.value = _connectionState
            return false
        }
        
        // CONNECTING is published before the old GATT is released, so observers never see
        // DISCONNECTED in between.
        _connectionState = ConnectionState.CONNECTING
        _connectionStateFlow.value = _connectionState
        
        // Any earlier connection is dropped before the new attempt is posted.
        synchronized(this) {
            releaseGatt()
        }
        
        // The attempt runs later on the main thread, so true here means the attempt was scheduled,
        // not that the device is connected.
        mainHandler.post(ConnectTask(this, address, device, 0))
        
        return true
    }

    fun connectSelectedDevice() {
        val device = _selectedDevice.value
        if (device == null) {
            logInfo("未选择设备，无法连接")
            postMessage("未选择蓝牙设备")
            return
        }
        
        // Turning auto-reconnect back on undoes a previous disconnect(), so failed attempts can
        // schedule reconnects again.
        autoReconnectEnabled = true
        connect(device.address)
        
        // 连接超时处理
        connectTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        // The 5000 ms timeout is posted whether or not connect() accepted the address; any earlier
        // timeout is removed first so only one is pending.
        connectTimeoutTask = TimeoutTask(this, 1)
        mainHandler.postDelayed(connectTimeoutTask!!, 5000)
    }

    // 断开连接
    fun disconnect() {
        Logger.debug("Bluetooth", "正在断开蓝牙连接")
        // Turned off first so that nothing triggered during teardown can schedule a reconnect.
        autoReconnectEnabled = false
        
        // 清理所有计划的任务
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        
        writeTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        writeTimeoutTask = null
        
        // 取消延迟任务并清除引用
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
        // 清除恢复状态标志
        recoveryInProgress = false
        
        try {
            // A failure here is only logged, so the GATT release and state reset below still run.
            NetworkHelper.getNetworkHelper().cleanup()
        } catch (e: Exception) {
            logError("清理NetworkHelper资源时出错", e)
        }
        
        // 释放GATT资源
        releaseGatt()
        
        // 重置状态
        reconnectScheduled = false
        // Resetting the counters means the next reconnect series starts again from the 5000 ms
        // base delay.
        reconnectAttempts = 0
        consecutiveFailures = 0
        _connectionState = ConnectionState.DISCONNECTED
        _connectionStateFlow.value = _connectionState
    }

    // 开始连接恢复流程
    fun startRecovery() {
        // 如果已经在恢复中，避免重复操作
        if (recoveryInProgress) {
            // Ends a second call while recovery is running; the flag is cleared by disconnect(),
            // cleanup() or an exception below.
            Logger.debug("Bluetooth", "连接恢复流程已在进行中，跳过")
            return
        }
        
        // 获取当前选中的设备
        val device = _selectedDevice.value
        if (device == null) {
            Logger.info("Bluetooth", "无法执行连接恢复：未选择设备")
            return
        }
        
        // While set, releaseGatt() keeps the GATT references, the queued packets and the write
        // failure count, and skips the delayed close.
        recoveryInProgress = true

        Logger.log("开始执行连接恢复流程，设备: ${device.address}")

        // 移除可能存在的延迟任务
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        
        try {
            // 步骤1: 如果当前有GATT连接，先断开
            if (bluetoothGatt != null) {
                Logger.debug("Bluetooth", "步骤1: 断开GATT连接")
                // Here only disconnect() is requested; this method does not start the reconnect on
                // this branch.
                bluetoothGatt?.disconnect()
            } else {
                Logger.debug("Bluetooth", "GATT为null，直接开始重连流程")
                delayedReconnect(device)
            }
        } catch (e: Exception) {
            logError("执行连接恢复时出错", e)
            // Cleared on failure so a later call can try recovery again.
            recoveryInProgress = false
        }
    }

    // 重连调度
    fun scheduleReconnect() {
        // Once set, reconnectScheduled is cleared only by disconnect() and cleanup(). So at most
        // one reconnect is scheduled between those calls, and none at all while auto-reconnect is
        // off.
        if (!reconnectScheduled && autoReconnectEnabled) {
            reconnectScheduled = true
            reconnectAttempts++
            consecutiveFailures++
            
            val baseDelay = 5000L
            val maxDelay = 30000L
            val backoffFactor = 1.5
            
            // 计算指数退避延迟
            val connectionBackoff = if (consecutiveFailures > 3) baseDelay * 2 else baseDelay
            // The power is truncated to a whole number before multiplying. For example, attempt 1
            // gives 5000 ms, attempt 2 gives 5000 (1.5 becomes 1), attempt 3 gives 10000 (2.25
            // becomes 2), and attempt 4 with more than 3 failures gives 10000 × 3, capped at
            // 30000. The exponent stops growing after attempt 10.
            val exponentialDelay = min(connectionBackoff * 
                backoffFactor.pow((min(reconnectAttempts, 10) - 1).toDouble()).toLong(), maxDelay)
            
            // 添加随机抖动 (±1500ms)
            val jitterRange = 3000L // 随机抖动范围
            // The jitter falls between −1500 and +1499 ms. The 2000 ms floor applies when the
            // jitter would push the delay below it, which cannot happen with the 5000 ms base.
            val jitter = (Math.random() * jitterRange).toLong() - jitterRange / 2
            val finalDelay = max(2000L, jitter + exponentialDelay)
            
            logDebug("计划在 ${finalDelay/1000} 秒后进行第 $reconnectAttempts 次重连 (连续失败: $consecutiveFailures)")
            
            // 取消之前的重连任务
            reconnectTask?.let { mainHandler.removeCallbacks(it) }
            
            // 创建并调度新的重连任务
            reconnectTask = TimeoutTask(this, 3)
            // Replaces any earlier reconnect task, so at most one is pending.
            mainHandler.postDelayed(reconnectTask!!, finalDelay)
        }
    }

    // 启动写入超时计时器
    fun startWriteTimeout() {
        // Restarting the timer on each write means only the latest write is timed.
        writeTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        writeTimeoutTask = TimeoutTask(this, 2)
        mainHandler.postDelayed(writeTimeoutTask!!, writeTimeoutMs)
    }

    fun readCharacteristic() {
        // Both references are copied to locals so a concurrent releaseGatt() can't null them
        // between the check and the call.
        val characteristic = gattCharacteristic
        val gatt = bluetoothGatt
        
        if (characteristic == null || gatt == null) {
            logInfo("读取特征失败：特征不可用")
            return
        }
        
        try {
            logDebug("开始读取特征: ${characteristic.uuid}")
            // A false return means the read request was not started; any result comes back later
            // through the GATT callback.
            val result = gatt.readCharacteristic(characteristic)
            logDebug("读取特征请求结果: $result")
            if (!result) {
                logInfo("读取特征请求失败")
            }
        } catch (e: Exception) {
            logError("读取特征时发生异常", e)
        }
    }

    // 批量操作优化
    fun processWriteQueue(): Boolean {
        // Returns true when there is nothing to send or a write was started; returns false when no
        // characteristic is available, on an exception, or when the write could not be started.
        synchronized(queueLock) {
            if (writeInProgress || writeQueue.isEmpty()) return true
            
            val data = writeQueue.poll() ?: return true
            var finalData = data // 创建一个新的变量来存储最终数据
            
            // 批量合并小包数据
            if (data.size < 20 && writeQueue.isNotEmpty()) {
                // Only a head packet under 20 bytes triggers merging, and packets are merged only
                // while the total stays at or below 20. For example, with queued packets of 8, 10
                // and 5 bytes, 8 + 10 = 18 is sent and the 5-byte packet stays queued because 23 >
                // 20.
                val mergedDataList = mutableListOf<Byte>()
                mergedDataList.addAll(data.toList())
                
                // 尝试合并队列中的其他小包
                while (mergedDataList.size < 20 && writeQueue.isNotEmpty()) {
                    val nextData = writeQueue.peek() ?: break
                    if (mergedDataList.size + nextData.size <= 20) {
                        writeQueue.poll()
                        mergedDataList.addAll(nextData.toList())
                        Logger.debug("Bluetooth", "合并了数据包，当前大小: ${mergedDataList.size}")
                    } else {
                        break
                    }
                }
                
                // 使用合并后的数据替换finalData
                finalData = mergedDataList.toByteArray()
                Logger.debug("Bluetooth", "最终合并后的数据包大小: ${finalData.size}")
            }
            
            val characteristic = gattCharacteristic
            val gatt = bluetoothGatt
            
            if (characteristic == null || gatt == null) {
                Logger.info("Bluetooth", "处理队列时发现特征或GATT为null")
                // Without a characteristic nothing can be sent, so all queued packets are dropped.
                writeQueue.clear()
                return false
            }
            
            // 添加详细的诊断日志
            val uuid = characteristic.uuid
            Logger.debug("Bluetooth", "准备写入特征: $uuid, GATT可用: ${gatt != null}, 数据: ${finalData.joinToString("") { "%02x".format(it) }}")
            
            try {
                // 使用标准写入方式 - WRITE_TYPE_DEFAULT
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = finalData // 使用finalData而不是data
                
                // Set and the timeout started before the call, so a callback that arrives quickly
                // still finds the write marked as in progress.
                writeInProgress = true
                startWriteTimeout()
                
                // A true result only means the write was accepted for sending.
                val result = gatt.writeCharacteristic(characteristic)
                if (!result) {
                    Logger.info("Bluetooth", "初始化写入操作失败: ${characteristic.uuid} - 可能是permit问题")
                    writeInProgress = false
                    writeTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                    writeTimeoutTask = null
                    
                    // 写入失败，安排下次重试
                    writeFailures++
                    
                    if (writeFailures >= maxWriteRetries) {
                        Logger.info("Bluetooth", "连续写入失败${writeFailures}次，执行完整连接恢复流程")
                        
                        // 将所有数据都写回队列，等待连接恢复后再发送
                        synchronized(queueLock) {
                            // The failed packet is put back at the head and the rest keep their
                            // order, so recovery resends everything in the original order.
                            val tempQueue = ConcurrentLinkedQueue<ByteArray>()
                            tempQueue.offer(finalData)
                            while (writeQueue.isNotEmpty()) {
                                tempQueue.offer(writeQueue.poll())
                            }
                            writeQueue.clear()
                            writeQueue.addAll(tempQueue)
                        }
                        
                        // 开始连接恢复
                        startRecovery()
                        return false
                    }
                    
                    // A retry is posted only while fewer than 75 packets (half of 150) are queued;
                    // otherwise the failed packet is dropped. false is returned either way.
                    if (writeQueue.size < maxQueueSize / 2) { // 避免队列过大时无限重试
                        mainHandler.postDelayed(DelayedTask(1, this, finalData), 1000) // 使用finalData
                        return result
                    } else {
                        Logger.info("Bluetooth", "写入队列过满，丢弃失败的数据包")
                        return result
                    }
                }
                
                return true
            } catch (e: Exception) {
                logError("写入特征时发生异常", e)
                writeInProgress = false
                writeTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                writeTimeoutTask = null
                return false
            }
        }
    }


    // 精简的写入方法
    fun writeCharacteristic(data: String): Boolean {
        // Kotlin's toByteArray() encodes with UTF-8.
        return writeCharacteristic(data.toByteArray())
    }

    /**
     * Only PROPERTY_WRITE is checked; a characteristic that only allows writes without response is
     * refused.
     */
    fun writeCharacteristic(data: ByteArray): Boolean {
        val characteristic = gattCharacteristic
        val gatt = bluetoothGatt
        
        if (characteristic != null && gatt != null) {
            // 检查特征是否支持写入
            val supportsWrite = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            
            if (supportsWrite) {
                Logger.debug("Bluetooth", "${writeInProgress} 写入特征: ${characteristic.uuid}, 写入类型: ${BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT}, 数据: ${data.joinToString("") { "%02x".format(it) }}")
                synchronized(queueLock) {
                    // When the queue is full, the oldest packet is dropped so the newest one
                    // always gets in.
                    if (writeQueue.size >= maxQueueSize) {
                        // 队列已满，移除最旧的数据
                        Logger.info("Bluetooth", "写入队列已满，丢弃最旧的数据包")
                        writeQueue.poll()
                    }
                    // The bytes are copied, so later changes to the caller's array don't change
                    // what is sent.
                    writeQueue.offer(data.copyOf())
                    if (!writeInProgress) {
                        // The result is for whichever packet was sent first, possibly an older
                        // queued one, not necessarily this data.
                        return processWriteQueue()
                    }
                    return true // 成功添加到队列
                }
            } else {
                Logger.info("Bluetooth", "特征不支持WRITE_TYPE_DEFAULT: ${characteristic.uuid}, 属性: ${characteristic.properties}")
            }
        } else {
            Logger.info("Bluetooth", "无法写入特征: 特征或GATT为null")
        }
        return false
    }

    // 释放GATT资源
    fun releaseGatt() {
        try {
            Logger.debug("Bluetooth", "正在释放GATT资源")
            
            // disconnect() is requested right away; the close is left to GattDisconnectTask 100 ms
            // later, which is given its own reference because the field may already be null by
            // then.
            bluetoothGatt?.let { gatt ->
                try {
                    gatt.disconnect()
                } catch (e: Exception) {
                    logError("断开GATT连接时出错", e)
                }
                
                // 如果不在恢复流程中，延迟后完全关闭
                if (!recoveryInProgress) {
                    mainHandler.postDelayed(GattDisconnectTask(gatt,this), 100)
                }
            }
            
            // 清空写入队列并重置状态
            synchronized(queueLock) {
                // During recovery the queued data and the failure count are kept for resending;
                // writeInProgress is cleared in every case so the queue can start again.
                if (!recoveryInProgress) {
                    writeQueue.clear()
                    writeFailures = 0
                }
                writeInProgress = false
            }
        } catch (e: Exception) {
            logError("释放GATT资源时出错", e)
        } finally {
            // 只有在非恢复流程中才清空引用
            if (!recoveryInProgress) {
                // In a finally block, so the references are dropped even if the steps above throw,
                // except during recovery.
                bluetoothGatt = null
                gattCharacteristic = null
            }
        }
    }
    
    // 清理所有资源
    fun cleanup() {
        Logger.debug("Bluetooth", "开始清理BluetoothConnectionManager资源")
        // Unlike disconnect(), this also removes the connect timeout and clears the device cache.
        autoReconnectEnabled = false
        
        // 移除所有回调
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        
        connectTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        connectTimeoutTask = null
        
        // 取消延迟任务并清除引用
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
        // 清除恢复状态标志
        recoveryInProgress = false
        
        // 清理队列
        synchronized(queueLock) {
            writeQueue.clear()
            writeInProgress = false
        }
        
        // 清理设备缓存
        synchronized(deviceCache) {
            deviceCache.clear()
        }
        
        // 释放GATT资源并清理网络助手资源
        releaseGatt()
        try {
            NetworkHelper.getNetworkHelper().cleanup()
        } catch (e: Exception) {
            logError("清理NetworkHelper资源时出错", e)
        }
        
        // 重置状态
        reconnectScheduled = false
        reconnectAttempts = 0
        consecutiveFailures = 0
        _connectionState = ConnectionState.DISCONNECTED
        _connectionStateFlow.value = _connectionState
        
        // 清理单例实例
        synchronized(BluetoothConnectionManager::class.java) {
            // Under the same class lock that getInstance() takes, so the next getInstance() call
            // creates a new manager.
            instance = null
        }
        
        Logger.debug("Bluetooth", "BluetoothConnectionManager资源清理完成")
    }

    fun reportResolution(width: Int, height: Int, success: Boolean) {
        if (success) {
            postMessage("蓝牙已连接，设置分辨率成功: $width × $height")
        } else {
            postMessage("蓝牙已连接，设置分辨率失败: $width × $height")
        }
    }

    fun sendResolution(width: Int, height: Int) {
        // The command looks like "setxy:1920,1080|" and is sent 1000 ms later by CommandSendTask.
        // The connection is checked only here, when scheduling.
        val resCommand = "setxy:$width,$height|"
        Logger.debug("Bluetooth", "发送屏幕分辨率命令: $resCommand")
        
        // Unlike writeCharacteristic, this checks the connection state as well as the
        // characteristic.
        if (isConnected() && gattCharacteristic != null) {
            mainHandler.postDelayed(CommandSendTask(this, resCommand, width, height), 1000)
        } else {
            Logger.info("Bluetooth", "发送分辨率失败：蓝牙未连接或特征不可用")
        }
    }

    companion object {
        @JvmField @Volatile
        var instance: BluetoothConnectionManager? = null
        
        fun getInstance(context: Context): BluetoothConnectionManager {
            // Double-checked locking over the @Volatile field. Only the application context is
            // kept, so a passed-in Activity is never held.
            return instance ?: synchronized(this) {
                instance ?: BluetoothConnectionManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // 向服务器验证当前连接的设备
    fun verifyDevice() {
        // Does nothing when no device address has been set.
        val address = deviceAddress
        if (address != null) {
            val deviceType = "1"
            // Runs on the calling thread and waits for the server's reply, so this should not be
            // called from the main thread.
            val result = NetworkHelper.getNetworkHelper().c5d9e3b7a2f1(address, deviceType, _firmwareVersion)
            
            // Only an exact "ok" passes. The device-not-found reply and any other reply both
            // disconnect, which also turns off auto-reconnect, and they differ only in the message
            // shown.
            if (result == "ok") {
                Logger.debug("Bluetooth", "设备验证通过: $address, 类型: $deviceType, 型号: $_firmwareVersion")
                
                if (gattCharacteristic != null) {
                    try {
                        readCharacteristic()
                        // The firmware status is announced 500 ms after the read request is
                        // issued.
                        mainHandler.postDelayed(StatusNotifier(_firmwareVersion, this), 500)
                    } catch (e: Exception) {
                        logError("启用通知时出错", e)
                    }
                } else {
                    logInfo("设备验证通过，但目标特征不可用")
                    postMessage("蓝牙特征不可用，请重试")
                }
            } else if (result == "设备不存在") {
                postMessage("不是正版FishHid")
                disconnect()
            } else {
                postMessage("连接失败")
                disconnect()
            }
        }
    }
}

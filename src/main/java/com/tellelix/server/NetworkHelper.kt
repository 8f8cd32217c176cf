package com.tellelix.server

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Sends commands to the connected device and asks the verification server whether a device is
 * genuine. The server's address is a setting: the system property [SERVER_URL_PROPERTY], by
 * default the verification server on this machine.
 */
class NetworkHelper private constructor() {
    private var usbManager: UsbDeviceManager? = null
    private var isOtgMini = false

    /** 上传设备信息到服务器: the server's answer ("ok" for a genuine device), or "" when it cannot be asked. */
    fun c5d9e3b7a2f1(id: String, type: String, model: String): String = try {
        // The request runs on the app's background worker, never on the caller's thread.
        BackgroundExecutor.executor.submit(Callable { post(id, type, model) }).get(10, TimeUnit.SECONDS)
    } catch (e: Exception) {
        ""
    }

    private fun post(id: String, type: String, model: String): String {
        val connection = URL(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val body = listOf("id" to id, "type" to type, "model" to model)
                .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            return stream?.use { it.readBytes().toString(Charsets.UTF_8).trim() } ?: ""
        } finally {
            connection.disconnect()
        }
    }

    /** Sends a command to the connected Bluetooth device through its write queue. */
    fun sendCommand(manager: BluetoothConnectionManager, command: String): Boolean =
        manager.writeCharacteristic(command)

    /** Remembers the connected USB manager and whether it drives the otg-mini board. */
    fun setUsbManager(manager: UsbDeviceManager, isOtgMini: Boolean) {
        usbManager = manager
        this.isOtgMini = isOtgMini
    }

    fun cleanup() {
        usbManager = null
        isOtgMini = false
    }

    companion object {
        const val SERVER_URL_PROPERTY = "tellelix.verify.url"
        const val DEFAULT_SERVER_URL = "http://localhost:8867/verify"

        private val helper = NetworkHelper()

        @JvmStatic
        fun getNetworkHelper(): NetworkHelper = helper
    }
}

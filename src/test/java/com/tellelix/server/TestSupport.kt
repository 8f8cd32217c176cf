/*
 * Shared helpers for the Robolectric tests: the application context, main-looper idling, Bluetooth
 * grants, a local verification server, a fake USB dongle, and resets for singletons that would
 * otherwise carry state from one test to the next. Tests call resetSingletons in @Before, before
 * anything calls getInstance.
 */
package com.tellelix.server

import android.Manifest
import android.app.Application
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tellelix.stubs.VerificationServer
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * This runs every task posted for the current time on the main looper, without moving its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun grantBluetooth() = shadowOf(app).grantPermissions(
    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
)

/** Runs [block] with the verification stand-in listening where NetworkHelper looks by default. */
fun <T> withVerificationServer(block: () -> T): T {
    val server = VerificationServer(VerificationServer.DEFAULT_PORT).start()
    try {
        return block()
    } finally {
        // Stopping in finally frees the port even when block throws, so a later test can bind it
        // again.
        server.stop()
    }
}

/** A USB dongle with four interfaces; the fourth has a bulk OUT endpoint. */
fun usbDongle(vendorId: Int = 0x4349, productId: Int = 0x5537): UsbDevice {
    // Interface class 3 is HID. Endpoint address 0x02 has the IN bit clear, so it is OUT; type 2
    // is bulk, with a maximum packet size of 64.
    val interfaces = (0..3).map { UsbInterface(it, 0, "hid$it", 3, 0, 0) }
    interfaces[3].setEndpoints(arrayOf(UsbEndpoint(0x02, 2, 64, 0)))
    val configuration = UsbConfiguration(1, "config", 0, 0)
    configuration.setInterfaces(interfaces.toTypedArray())
    return UsbDevice.Builder(
        "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Tellelix", "HID", "1.0",
        arrayOf(configuration), null, false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?): String = "SN-0001"
    })
}

/** The managers are process-wide singletons: each test starts with new ones. */
fun resetSingletons() {
    BluetoothConnectionManager.instance = null
    UsbDeviceManager.instance = null
    SettingsStore.instance = null
    // TTSManager keeps its instance in a private static field, so reflection clears it, and the
    // receiver passed to set is null.
    TTSManager::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(null, null)
}

fun prefs() = SettingsStore.getInstance(app).prefs

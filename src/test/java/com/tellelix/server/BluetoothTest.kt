/*
 * Robolectric tests of the Bluetooth path: BluetoothConnectionManager, its GattCallback and posted
 * runnables, and the Bluetooth parts of NotificationActivity's screen. Each test first runs
 * resetSingletons and grantBluetooth. Helpers build a named shadow device, a board service with
 * chosen characteristic UUIDs, and a GATT link with discovered services. connectedManager sets a
 * manager up as if discovery had finished, so the write, disconnect and reconnect tests skip the
 * handshake. Timed steps such as the verification delay, write retries and reconnect backoff are
 * driven by advancing the main looper's clock.
 */
package com.tellelix.server

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class BluetoothTest {
    /**
     * An empty rule launches nothing; the tests build NotificationActivity themselves, and the
     * rule finds that composition for onNodeWithText.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Upper case; one test selects it in lower case to check that the same device is still
     * reached.
     */
    private val address = "00:11:22:AA:BB:CC"
    private val service = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    /**
     * The write characteristic the manager is expected to pick out of a board service.
     */
    private val write = "beb5483e-36e1-4688-b7f5-ea071b1b26a8"

    @Before
    fun setUp() {
        resetSingletons()
        grantBluetooth()
    }

    private fun device(name: String = "HID-1"): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Write and read properties with permissions 0.
     */
    private fun characteristic(uuid: String) = BluetoothGattCharacteristic(
        UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ, 0
    )

    private fun gattWith(vararg services: BluetoothGattService): BluetoothGatt {
        // Connecting with the manager's own gattCallback ties this gatt to the manager; services
        // must be added before discoverServices to be found.
        val gatt = device().connectGatt(app, false, BluetoothConnectionManager.getInstance(app).gattCallback)
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        gatt.discoverServices()
        return gatt
    }

    private fun boardService(vararg uuids: String) =
        BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            uuids.forEach { addCharacteristic(characteristic(it)) }
        }

    /** A manager with a connected, writable link, as GattCallback leaves it after discovery. */
    private fun connectedManager(): Pair<BluetoothConnectionManager, BluetoothGatt> {
        val manager = BluetoothConnectionManager.getInstance(app)
        val gatt = gattWith(boardService(write))
        // Sets by hand the fields GattCallback sets after discovery, without running the
        // callbacks.
        manager.bluetoothGatt = gatt
        manager.gattCharacteristic = gatt.services[0].getCharacteristic(UUID.fromString(write))
        manager.updateState(ConnectionState.CONNECTED)
        // Discovery queued its verification step; with no address recorded it does nothing.
        manager.deviceAddress = null
        // Advancing 500 ms runs the queued verification step now, so it cannot fire later in the
        // test.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return manager to gatt
    }

    @Test
    fun scanListsFoundDevicesAndTappingOneSelectsIt() {
        // setup() composes the screen, so the scan button can be found by its text.
        Robolectric.buildActivity(NotificationActivity::class.java).setup()
        val manager = BluetoothConnectionManager.getInstance(app)
        compose.onNodeWithText("扫描设备").performClick()
        assertTrue(manager.isScanning())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        // Hands one scan result with RSSI -50 to every registered scan callback.
        shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(0, ScanResult(device(), null, -50, 0L)) }
        compose.onNodeWithText("HID-1").assertExists()
        compose.onNodeWithText(address).assertExists()

        compose.onNodeWithText("HID-1").performClick()
        assertEquals(address, manager.selectedDevice.value!!.address)
        assertFalse(manager.isScanning())
        // A device without a name still hashes, as equals allows null fields.
        assertTrue(BluetoothDeviceInfo(null, address) in hashSetOf(BluetoothDeviceInfo(null, address)))
    }

    @Test
    fun connectDiscoversTheBoardAndVerificationRefusesIt() {
        withVerificationServer {
            val manager = BluetoothConnectionManager.getInstance(app)
            // A saved address in lowercase connects the same device.
            manager.selectDevice(BluetoothDeviceInfo("HID-1", address.lowercase()))
            manager.connectSelectedDevice()
            assertEquals(ConnectionState.CONNECTING, manager.connectionState.value)
            // connect posts ConnectTask; once the looper has run, the device's last gatt is the
            // one ConnectTask opened.
            idle()
            val gatt = shadowOf(device()).bluetoothGatts.last()
            // This pair of characteristics in the board service is what makes the manager report
            // pro2.0 below.
            shadowOf(gatt).addDiscoverableService(boardService(write, "3e25284e-3611-4688-b7f5-ea07111122a3"))
        gatt.discoverServices()
    
            // Status 0 with STATE_CONNECTED moves the manager to CONNECTED.
            manager.gattCallback.onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_CONNECTED)
            assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)
            idle()
            manager.gattCallback.onServicesDiscovered(gatt, 0)
            assertEquals("pro2.0", manager._firmwareVersion)
            assertEquals(write, manager.gattCharacteristic!!.uuid.toString())
    
            // 500 ms runs the delayed verification step; the server's refusal shows the toast,
            // drops the link and turns auto-reconnect off, so no reconnect follows.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            assertEquals("不是正版FishHid", ShadowToast.getTextOfLatestToast())
            assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
            assertFalse(manager.autoReconnectEnabled)
        }
    }

    @Test
    fun aDroppedLinkIsTriedAgainAfterTheBackoff() {
        val (manager, gatt) = connectedManager()
        manager.selectDevice(BluetoothDeviceInfo("HID-1", address))
        // Four earlier attempts, so the drop below counts as the fifth.
        manager.reconnectAttempts = 4
        manager.gattCallback.onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_DISCONNECTED)
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
        assertTrue(manager.reconnectScheduled)
        // Fifth attempt: 5000 ms x 1.5^4 (truncated to 5) = 25000 ms, less at most 1500 ms of jitter:
        // nothing is tried before 23500 ms, and the new link is open by 26500 ms.
        assertEquals(5, manager.reconnectAttempts)
        // 23.4 s is just before the earliest possible try at 23.5 s, so no gatt exists yet.
        ShadowLooper.idleMainLooper(23_400, TimeUnit.MILLISECONDS)
        assertNull(manager.bluetoothGatt)
        // 26.6 s in total is past the latest possible try at 26.5 s.
        ShadowLooper.idleMainLooper(3_200, TimeUnit.MILLISECONDS)
        assertTrue(manager.bluetoothGatt != null)
    }

    @Test
    fun disconnectDropsTheLinkAndSendingNeedsOne() {
        // The activity hosts the disconnect and send buttons pressed below; it is finished at the
        // end.
        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        val (manager, gatt) = connectedManager()
        // With no write in progress the bytes reach the gatt at once, so latestWrittenBytes can be
        // checked straight away.
        assertTrue(NetworkHelper.getNetworkHelper().sendCommand(manager, "abc"))
        assertEquals("abc", String(shadowOf(gatt).latestWrittenBytes))

        compose.onNodeWithText("断开").performClick()
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
        assertNull(manager.gattCharacteristic)
        // With the characteristic cleared, send shows the not-connected toast instead of writing.
        compose.onNodeWithText("发送").performClick()
        assertEquals("蓝牙未连接，无法发送命令", ShadowToast.getTextOfLatestToast())
        activity.finish()
    }

    @Test
    fun writeQueueMergesUpTo20Bytes() {
        val (manager, gatt) = connectedManager()
        // While a write is marked in progress, both 8-byte packets wait in the queue; once it is
        // cleared, processWriteQueue sends them as one 16-byte write, within 20 bytes.
        manager.writeInProgress = true
        repeat(2) { manager.writeCharacteristic(ByteArray(8) { it.toByte() }) }
        manager.writeInProgress = false
        manager.processWriteQueue()
        assertEquals(16, shadowOf(gatt).latestWrittenBytes.size)
    }

    @Test
    fun refusedWritesAreRetriedAndTheThirdStartsRecovery() {
        val (manager, gatt) = connectedManager()
        manager.selectDevice(BluetoothDeviceInfo("HID-1", address))
        // Every write on this gatt is refused from here on.
        shadowOf(gatt).setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.ERROR_UNKNOWN)
        // The first refusal returns false and posts a retry; at 1 s the second refusal still
        // starts no recovery, and at 2 s the third one does.
        assertFalse(manager.writeCharacteristic("x"))
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertFalse(manager.recoveryInProgress)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertTrue(manager.recoveryInProgress)
    }

    @Test
    fun boardVersionFollowsTheDiscoveredCharacteristics() {
        val manager = BluetoothConnectionManager.getInstance(app)
        // A second service with this UUID next to the board service marks beta2.0, and this
        // discovery also records the device address.
        val beta2 = gattWith(boardService(write, "3b86cca8-542b-4e18-b79a-3aec79a223fe"),
            BluetoothGattService(UUID.fromString("000018fa-7c11-4e1b-8c30-69f5e2df5198"), 0))
        manager.gattCallback.onServicesDiscovered(beta2, 0)
        assertEquals("beta2.0", manager._firmwareVersion)
        assertEquals(address, manager.deviceAddress)

        // Cleared between cases, so each check sees only what its own discovery sets.
        manager.deviceAddress = null
        // A board service holding only this characteristic, and not the usual write UUID, reads as
        // beta1.0.
        manager.gattCallback.onServicesDiscovered(gattWith(boardService("beb5483e-36e1-4688-b7f5-ea07361b26a8")), 0)
        assertEquals("beta1.0", manager._firmwareVersion)

        manager.deviceAddress = null
        manager.gattCallback.onServicesDiscovered(gattWith(boardService(write, "bfb6493f-37e2-4789-c8f6-eb08372c27b9")), 0)
        assertEquals("otg1.0", manager._firmwareVersion)
        // For otg1.0 the address is read from the otg characteristic afterwards
        // (IndexedPairRunnable), so right after discovery it is still null.
        assertNull(manager.deviceAddress)
    }

    @Test
    fun screenSizeIsSentAsSetxy() {
        val (manager, gatt) = connectedManager()
        // Run directly rather than posted; the write and the success toast appear once the looper
        // is idled.
        CommandSendTask(manager, "setxy:1080,2400|", 1080, 2400).run()
        idle()
        assertEquals("setxy:1080,2400|", String(shadowOf(gatt).latestWrittenBytes))
        assertEquals("蓝牙已连接，设置分辨率成功: 1080 × 2400", ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Tests of the USB path, with the connection mode stored as USB before each launch. They cover how
 * the screen lists attached devices and their permission state, how a granted permission arrives
 * by broadcast, how connect() asks the verification server and speaks the outcome, and how the
 * send queue batches packets to the bulk endpoint. Devices are attached through the shadow
 * UsbManager. Where a test skips connect(), the manager's private link fields are set by
 * reflection.
 */
package com.tellelix.server

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class UsbTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val usbManager get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

    @Before
    fun setUp() {
        resetSingletons()
        // The mode is stored before launch, so the activity opens in USB mode.
        prefs().edit().putString("connection_mode", "USB").commit()
    }

    /**
     * permitted is what the shadow reports from hasPermission for this device.
     */
    private fun attach(device: UsbDevice, permitted: Boolean) = shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)

    private fun launch() = Robolectric.buildActivity(NotificationActivity::class.java).setup().get().also { idle() }

    /** The speech engine comes up (Robolectric's does not by itself), then says what it was given. */
    private fun lastSpoken(): String? {
        // This is null when no TextToSpeech was built, that is, when nothing was spoken.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return null
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).lastSpokenText
    }

    @Test
    fun panelShowsNoDeviceThenAsksForPermissionAndTheGrantReachesTheScreen() {
        val activity = launch()
        compose.onAllNodesWithText("没有设备").assertCountEquals(2)

        val device = usbDongle()
        attach(device, false)
        // The refresh button makes the panel rescan the shadow UsbManager.
        compose.onNodeWithText("刷新").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("未授权").assertCountEquals(5)

        compose.onNodeWithText("请求权限").performClick()
        // The system's answer: granted.
        attach(device, true)
        app.sendBroadcast(Intent(UsbDeviceManager.ACTION_USB_PERMISSION).setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        idle()
        assertTrue(activity.isUsbPermissionGranted())
    }

    @Test
    fun connectIsRefusedByVerificationAndTornDown() {
        withVerificationServer {
            // The local verification server refuses every device id, so connect() fails, speaks
            // the refusal, leaves the interface unclaimed and puts the panel back to its empty
            // texts.
            attach(usbDongle(), true)
            val activity = launch()
            val manager = UsbDeviceManager.getInstance(activity)
            // The device is set directly, so connect() has something to open without going through
            // the selection UI.
            manager.device = usbDongle()
            assertFalse(manager.connect())
            idle()
            assertEquals("不是正版FishHid", lastSpoken())
            assertFalse(manager.claimed)
            compose.onAllNodesWithText("没有设备").assertCountEquals(2)
        }
    }

    @Test
    fun connectWithTheServerDownFailsTheCheck() {
        attach(usbDongle(), true)
        // No server is started here, so the check cannot complete, and a different message from
        // the refusal is spoken.
        val manager = UsbDeviceManager.getInstance(app)
        manager.device = usbDongle()
        assertFalse(manager.connect())
        idle()
        assertEquals("设备验证失败", lastSpoken())
    }

    @Test
    fun sendCommandWithoutDeviceShowsAToast() {
        launch()
        // The only node that accepts text input is the command field.
        compose.onNode(hasSetTextAction()).performTextInput("ping")
        compose.onNodeWithText("发送").performClick()
        assertEquals("USB设备未连接，无法发送命令", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendQueueMergesPacketsUpTo40BytesAndAlwaysSendsTheFirst() {
        val device = usbDongle()
        attach(device, true)
        val manager = UsbDeviceManager.getInstance(app)
        // A claimed link, as connect() leaves it after a passed verification.
        val connection = usbManager.openDevice(device)
        // connection and endpoint are private fields, so reflection sets them.
        UsbDeviceManager::class.java.getDeclaredField("connection").apply { isAccessible = true }.set(manager, connection)
        UsbDeviceManager::class.java.getDeclaredField("endpoint").apply { isAccessible = true }
            .set(manager, device.getInterface(3).getEndpoint(0))

        // With a 40-byte limit, 10+20 fits but adding 15 would make 45, so one drain sends the
        // first two packets and leaves the 15; idle then runs a follow-up drain that empties the
        // queue.
        listOf(10, 20, 15).forEach { manager.writeQueue.offer(ByteArray(it)) }
        manager.drainQueue()
        assertEquals(listOf(15), manager.writeQueue.map { it.size })
        idle()
        assertEquals(0, manager.writeQueue.size)

        // 50 alone is over 40 but is sent anyway because it comes first, and the 5 stays because
        // 55 would pass the limit.
        listOf(50, 5).forEach { manager.writeQueue.offer(ByteArray(it)) }
        manager.drainQueue()
        assertEquals(listOf(5), manager.writeQueue.map { it.size })
    }
}

/*
 * Compose UI tests of NotificationActivity's main screen. They cover the version and
 * service-status texts, the connection-mode selector and what it saves, the start and stop service
 * button, the exit button, and the reconnection of a saved Bluetooth device at startup.
 * createEmptyComposeRule lets Robolectric build the activity while the rule finds its composition,
 * and an ExpectedException rule is chained outside it.
 */
package com.tellelix.server

import android.app.ActivityManager
import android.content.Context
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExpectedException
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    /**
     * This is not annotated as a rule, so it takes effect only through the chain below.
     */
    val compose = createEmptyComposeRule()
    /**
     * none() expects nothing until expect is called, so every test except the exit test is
     * unaffected.
     */
    private val thrown: ExpectedException = ExpectedException.none()
    // The compose rule rethrows what a click handler threw once the test ends.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(thrown).around(compose)

    @Before fun setUp() = resetSingletons()

    private fun launch() = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()

    @Test
    fun modeSelectorSwitchesToUsbAndSavesTheModeAndDevice() {
        launch()
        compose.onNodeWithText("当前版本：1.0").assertExists()
        compose.onNodeWithText("服务未运行").assertExists()
        // A device is selected before the mode switch, so the save has a device to write, and the
        // test expects the device to be stored along with the mode.
        BluetoothConnectionManager.getInstance(app).selectDevice(BluetoothDeviceInfo("HID-1", "00:11:22:33:44:55"))
        // The second selectable node is taken to be the USB option, so this index must follow the
        // selector's order.
        compose.onAllNodes(isSelectable())[1].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("USB设备").assertExists()
        assertEquals("USB", prefs().getString("connection_mode", null))
        assertEquals("HID-1", prefs().getString("bt_device_name", null))
        assertEquals("00:11:22:33:44:55", prefs().getString("bt_device_address", null))
    }

    @Test
    fun serviceButtonStartsAndStopsTheService() {
        val activity = launch()
        compose.onNodeWithText("启动服务").performClick()
        // nextStartedService pops the start intent that the button sent.
        val started = shadowOf(app).nextStartedService
        assertEquals(MyForegroundService::class.java.name, started.component!!.className)

        // The system now lists the service as running.
        val info = ActivityManager.RunningServiceInfo().apply { service = started.component!! }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(info))
        activity.triggerRefresh()
        compose.onNodeWithText("服务正在运行中").assertExists()
        compose.onNodeWithText("停止服务").performClick()
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun exitShutsTheExecutorDownAndEndsTheProcess() {
        launch()
        val exits = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        // The exit is turned into an exception so the JVM survives, and checkPermission does
        // nothing so that installing this manager and the rest of the test are still allowed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit trapped")
            }
        })
        // The expectation is set before the click because the trapped exit surfaces from the
        // compose rule only after the test body.
        thrown.expect(SecurityException::class.java)
        try {
            compose.onNodeWithText("退出").performClick()
        } finally {
            // Restoring in finally keeps exit from being blocked in later tests.
            System.setSecurityManager(previous)
        }
        assertEquals(listOf(0), exits)
        // The click handler's code after the exit call never runs, so the executor must be shut
        // down before the exit attempt.
        assertTrue(BackgroundExecutor.executor.isShutdown)
    }

    @Test
    fun startupWorkerConnectsTheSavedDevice() {
        grantBluetooth()
        prefs().edit().putString("bt_device_name", "HID-1").putString("bt_device_address", "00:11:22:33:44:55").commit()
        launch()
        val manager = BluetoothConnectionManager.getInstance(app)
        // The connect happens asynchronously, so the loop polls for up to five seconds, idling the
        // main looper between checks, and stops as soon as the state reaches CONNECTING.
        val deadline = System.currentTimeMillis() + 5000
        while (manager.connectionState.value != ConnectionState.CONNECTING && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertEquals(ConnectionState.CONNECTING, manager.connectionState.value)
    }
}

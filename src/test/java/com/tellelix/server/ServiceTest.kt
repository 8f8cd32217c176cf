/*
 * Tests of how the charge-control settings, the on-screen countdown and MyForegroundService work
 * together. The activity saves toggle and slider changes to preferences and sends them to a
 * running service with ACTION_UPDATE_CHARGE_SETTINGS. At launch it copies the countdown and
 * battery readings from the service's static fields. The service posts a foreground notification,
 * ticks its countdown and serves its status as JSON on loopback port 8866 until it is destroyed. A
 * test makes the service look running by listing its component in the shadow ActivityManager.
 */
package com.tellelix.server

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ConnectException
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ServiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetSingletons()

    /**
     * This returns the controller rather than the activity, so a test can pause and stop one
     * instance before launching a second.
     */
    private fun launch() = Robolectric.buildActivity(NotificationActivity::class.java).setup().also { idle() }

    /** What the system reports while MyForegroundService runs. */
    private fun reportServiceRunning() {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, MyForegroundService::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(info))
    }

    @Test
    fun chargeSettingsAreSavedAndShownAtTheNextStart() {
        val first = launch()
        // The only toggleable node is the charge-control switch, and clicking it turns control on.
        compose.onNode(isToggleable()).performClick()
        // Only a slider currently at 20 out of 0..100 matches, which the assertions below show is
        // the start threshold; setting it to 35 must leave the stop threshold at 80.
        compose.onAllNodes(hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(20f, 0f..100f)))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(35f) }
        compose.waitForIdle()
        assertTrue(prefs().getBoolean("charge_control_enabled", false))
        assertEquals(35, prefs().getInt("start_charge_threshold", 0))
        assertEquals(80, prefs().getInt("stop_charge_threshold", 0))
        // Stopping the first activity lets the second launch start fresh and read back what was
        // saved.
        first.pause().stop()

        val second = launch().get()
        // The state holders are private, so reflection reads each MutableState's value from the
        // second activity.
        fun shown(name: String) = (NotificationActivity::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(second) as androidx.compose.runtime.MutableState<*>).value
        assertEquals(true, shown("chargeControlEnabled"))
        assertEquals(35, shown("startChargeThreshold"))
        assertEquals(80, shown("stopChargeThreshold"))
    }

    @Test
    fun changedChargeSettingsAreSentToTheRunningService() {
        // The service is reported as running before launch, so the activity treats it as live when
        // the switch changes.
        reportServiceRunning()
        launch()
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        var sent: Intent? = shadowOf(app).nextStartedService
        // Started intents are popped until the update action appears, since other starts may come
        // first; if none carries the action, sent ends as null and the !! below fails the test.
        while (sent != null && sent.action != MyForegroundService.ACTION_UPDATE_CHARGE_SETTINGS) sent = shadowOf(app).nextStartedService
        assertEquals(MyForegroundService::class.java.name, sent!!.component!!.className)
    }

    @Test
    fun countdownTicksAndRestartsAtZeroWithNewBatteryReadings() {
        val activity = launch().get()
        compose.onNodeWithText("当前电量：", substring = true).assertExists()
        // The capacity is set after launch, so only a fresh reading can show 42.
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        activity.countdownSeconds.value = 2
        // The timer task is run by hand. From 2 seconds one run gives 1; the next run reaches
        // zero, so the countdown restarts at 60 and the battery is read again. Each idle delivers
        // what the run posted to the main thread.
        ServiceTimerTask(activity, 3).run()
        idle()
        assertEquals(1, activity.countdownSeconds.value)
        ServiceTimerTask(activity, 3).run()
        idle()
        assertEquals(60, activity.countdownSeconds.value)
        compose.onNodeWithText("当前电量：42%").assertExists()
    }

    @Test
    fun activityTakesCountdownAndReadingsFromTheRunningService() {
        reportServiceRunning()
        // These static fields play the part of what a running service left behind, and the
        // activity copies them at launch.
        MyForegroundService.countdownSeconds = 33
        MyForegroundService.chargeControlActive = true
        MyForegroundService.batteryLevelSnapshot = 77
        MyForegroundService.chargingSnapshot = true
        val activity = launch().get()
        // Taken from the service, then ticking on once a second.
        assertTrue(activity.countdownSeconds.value in 28..33)
        compose.onNodeWithText("当前电量：77%（充电中）").assertExists()
        compose.onNodeWithText("倒计时：", substring = true).assertExists()
        compose.onNodeWithText("服务正在运行中").assertExists()
    }

    @Test
    fun serviceRunsInTheForegroundAndServesItsStatus() {
        // Charge control is enabled with thresholds 20 and 80 before the service is created, so
        // the service starts with control active.
        SettingsStore.getInstance(app).saveChargeConfig(20, 80, true)
        val controller = Robolectric.buildService(MyForegroundService::class.java).create()
        val service = controller.get()
        // lastForegroundNotification is set only if startForeground ran during create.
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("ForegroundServiceChannel", notification.channelId)
        // savedIntent is the intent wrapped in the PendingIntent, so tapping the notification is
        // expected to open the activity.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, open.component!!.className)
        assertTrue(MyForegroundService.chargeControlActive)

        // Advancing the main looper clock by one second runs one tick, taking the countdown to 59.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(59, MyForegroundService.countdownSeconds)

        SettingsStore.getInstance(app).saveChargeConfig(20, 80, false)
        // A start command with the update action makes the service read the now-disabled settings
        // again.
        controller.withIntent(Intent(MyForegroundService.ACTION_UPDATE_CHARGE_SETTINGS)).startCommand(0, 1)
        assertEquals(false, MyForegroundService.chargeControlActive)

        // The countdown is still 59 because the clock has not moved since, and enabled is false
        // after the update.
        val json = JSONObject(URL("http://127.0.0.1:8866/").readText())
        assertEquals(59, json.getInt("countdown"))
        assertEquals(false, json.getBoolean("enabled"))
        assertTrue(json.has("batteryLevel") && json.has("isCharging"))

        controller.destroy()
        // After destroy, the port must be closed: a ConnectException is the passing outcome, and
        // any answer fails the test.
        try {
            URL("http://127.0.0.1:8866/").readText()
            fail("the server still answers after the service stopped")
        } catch (expected: ConnectException) {
        }
    }
}

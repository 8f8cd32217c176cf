/*
 * Robolectric tests of the permission queue that NotificationActivity runs at launch. It shows one
 * AlertDialog at a time, for Bluetooth first, then notifications, then the battery-optimization
 * exemption, and skips any step that is already granted. Each test steps the queue on by clicking
 * the dialog button, by feeding results back through receiveResult or onRequestPermissionsResult,
 * and by granting permissions on the shadow application between steps.
 */
package com.tellelix.server

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidJUnit4::class)
class PermissionTest {
    @Before fun setUp() = resetSingletons()

    /**
     * setup() runs create, start and resume, and the extra idle runs whatever those posted to the
     * main looper, so the first dialog is already showing when launch returns.
     */
    private fun launch(): NotificationActivity =
        Robolectric.buildActivity(NotificationActivity::class.java).setup().get().also { idle() }

    /**
     * Robolectric keeps only the most recent dialog, so this reads the newest title and gives null
     * if no dialog has been shown since the singletons were reset.
     */
    private fun dialogTitle(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /**
     * The shadow PowerManager reports this package as exempt, which lets a test have the third
     * queue step already satisfied.
     */
    private fun exemptFromBatteryOptimization() =
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)

    @Test
    fun queueShowsOneDialogAtATimeAndRechecksOnReturn() {
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("需要蓝牙权限", dialogTitle())
        assertEquals("用于连接和控制蓝牙设备", shadowOf(dialog).message.toString())
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("去设置", button.text.toString())
        // The test expects the positive button to open the app-details settings page for a result,
        // not to request the permission itself.
        button.performClick()
        idle()
        // nextStartedActivityForResult pops the intent, so a later call sees only activities
        // started after this one.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)

        // Coming back without the grant asks for the same permission again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("需要蓝牙权限", dialogTitle())

        // Granted now: the queue moves on to the notification request.
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Bluetooth is granted before the result comes back, so the recheck on return finds it and
        // the queue moves on to the notification dialog.
        val again = shadowOf(activity).nextStartedActivityForResult
        grantBluetooth()
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("需要通知权限", dialogTitle())
    }

    @Test
    fun grantedRequestsAreSkippedAndAnEmptyQueueRefreshesTheListeners() {
        grantBluetooth()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        exemptFromBatteryOptimization()
        val activity = launch()
        // All three steps are granted before launch, so no dialog is expected at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        var refreshed = 0
        // The listener is added after launch, so only the processNext call below can be counted:
        // with nothing left to ask, exactly one triggerRefresh is expected.
        activity.permissionManager.listeners.add(object : UpdateCallback {
            override fun triggerRefresh() { refreshed++ }
        })
        activity.permissionManager.processNext()
        assertEquals(1, refreshed)
    }

    @Test
    fun batteryRequestComesThirdAndAfterSystemResultTheQueueGoesOn() {
        // Only the legacy Bluetooth permissions are granted, so BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN are still missing and the Bluetooth dialog shows.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        val activity = launch()
        assertEquals("需要蓝牙权限", dialogTitle())
        grantBluetooth()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This feeds the system's answer in directly, using 1001, the code the Bluetooth request
        // uses (see the next test); 0 is PackageManager.PERMISSION_GRANTED. Notifications were
        // granted just before, so the queue skips that step and shows the battery dialog.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(0))
        idle()
        assertEquals("需要忽略电池优化", dialogTitle())
    }

    @Test
    fun bluetoothRequestAsksOnlyForWhatIsMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        val activity = launch()
        activity.permissionManager.requestBluetoothPermissions()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        // With BLUETOOTH and BLUETOOTH_ADMIN already granted, only the two runtime permissions are
        // requested, in this order.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            request.requestedPermissions.toList()
        )
    }

    @Test
    fun notificationRequestAndAppSettings() {
        val activity = launch()
        activity.permissionManager.requestNotificationPermission()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1003, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // App settings also start for a result, which is the return that the first test uses to
        // trigger a recheck; the data URI names this package.
        activity.permissionManager.openAppSettings()
        val intent: Intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test
    fun batteryRequestOpensTheExemptionPageUnlessAlreadyExempt() {
        val activity = launch()
        activity.permissionManager.requestBatteryOptimizationExemption()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)

        // Back from the page without the exemption: asking again opens the page again.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        activity.permissionManager.requestBatteryOptimizationExemption()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, again.action)

        // Back again, now exempt: a further request finishes at once.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null)
        exemptFromBatteryOptimization()
        activity.permissionManager.requestBatteryOptimizationExemption()
        // A null here means nothing was started: with the exemption in place, the request ends at
        // once.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}

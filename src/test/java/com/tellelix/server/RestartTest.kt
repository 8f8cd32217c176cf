/*
 * The preferences are seeded with commit(), which writes synchronously, before the activity
 * exists, so the saved values must be read during setup().
 */
package com.tellelix.server

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The next start: what saveConnectionSettings left comes back. */
@RunWith(AndroidJUnit4::class)
class RestartTest {
    @Before fun setUp() = resetSingletons()

    @Test
    fun savedModeAndDeviceComeBackAtTheNextStart() {
        prefs().edit().putString("connection_mode", "USB")
            .putString("bt_device_name", "HID-1").putString("bt_device_address", "00:11:22:33:44:55").commit()
        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // The mode string "USB" must map to ConnectionType.USB, and the name and address must give
        // an equal BluetoothDeviceInfo.
        assertEquals(ConnectionType.USB, activity.connectionMode)
        assertEquals(BluetoothDeviceInfo("HID-1", "00:11:22:33:44:55"),
            activity.bluetoothConnectionManager.selectedDevice.value)
    }
}

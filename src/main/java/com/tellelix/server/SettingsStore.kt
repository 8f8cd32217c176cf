package com.tellelix.server

import android.content.Context
import android.content.SharedPreferences

/** The app's saved settings: charge control and the connection mode with its Bluetooth device. */
class SettingsStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun saveChargeConfig(start: Int, stop: Int, enabled: Boolean) {
        prefs.edit()
            .putBoolean("charge_control_enabled", enabled)
            .putInt("start_charge_threshold", start)
            .putInt("stop_charge_threshold", stop)
            .apply()
    }

    /** The saved mode; Bluetooth when none is saved or the saved name is unknown. */
    fun loadConnectionMode(): ConnectionType =
        ConnectionType.values().firstOrNull { it.name == prefs.getString("connection_mode", null) }
            ?: ConnectionType.BLUETOOTH

    companion object {
        @JvmField @Volatile
        var instance: SettingsStore? = null

        private val provider = ManagerProvider()

        @JvmStatic
        fun getInstance(context: Context): SettingsStore = provider.getSettingsStore(context)
    }
}

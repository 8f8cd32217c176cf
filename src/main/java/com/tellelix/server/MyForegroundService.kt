/*
 * Foreground service that owns the web server and the charge-control status kept in the companion
 * fields. onCreate builds a ServerController, starts a WebServer on PORT and publishes the
 * controller, then posts the notification. It also loads the charge switch, registers for battery
 * broadcasts and starts a once-a-second tick. The battery snapshots are updated from two places:
 * each battery broadcast, and a direct read whenever the countdown reaches zero. onDestroy undoes
 * the tick, the receiver, the controller and the foreground notification.
 */
package com.tellelix.server

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service: keeps the charge-control status current (its own 60-second countdown and
 * battery readings, the charge switch from the saved settings) and serves it on port 8866.
 */
class MyForegroundService : Service() {
    /**
     * A main-looper handler, so tick and the battery receiver both run on the main thread and
     * never overlap.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var controller: ServerController? = null

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            readBattery(intent)
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            countdownSeconds -= 1
            // Counting down from 60, the 60th tick after a reset reaches 0, reads the battery and
            // restores 60, so a direct read happens about once a minute.
            if (countdownSeconds <= 0) {
                // registerReceiver with a null receiver registers nothing and returns the current
                // sticky battery intent, or null, which readBattery ignores.
                readBattery(registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
                countdownSeconds = DEFAULT_COUNTDOWN
            }
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The controller is published before the notification is built, because the notification
        // text reads controller?.serverUrl; if port 8866 is taken, start() throws and onCreate
        // fails before startForeground.
        controller = ServerController(this).also { serverController ->
            serverController.foregroundService = this
            serverController.server = WebServer(PORT).apply { start() }
            serverController.running = true
            ServerController.instance = serverController
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationHelper.createNotificationChannel()
        notificationManager.createNotificationChannel(channel)
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, NotificationActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, channel.id)
            .setContentTitle("服务正在运行中")
            .setContentText(controller?.serverUrl)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(openApp)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        loadSettings()
        // For this sticky broadcast the receiver gets the current battery intent soon after
        // registering, so the snapshots fill without waiting for the countdown.
        NotificationHelper.registerForegroundReceiver(this, batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        countdownSeconds = DEFAULT_COUNTDOWN
        handler.postDelayed(tick, 1000L)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only this action re-reads the charge switch; other starts change nothing. START_STICKY
        // restarts the service with a null intent, which this check ignores.
        if (intent?.action == ACTION_UPDATE_CHARGE_SETTINGS) loadSettings()
        return START_STICKY
    }

    override fun onDestroy() {
        // The tick is removed first, so it cannot read the battery or re-post itself after the
        // receiver and controller are gone.
        handler.removeCallbacks(tick)
        unregisterReceiver(batteryReceiver)
        controller?.stop()
        controller = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun loadSettings() {
        chargeControlActive = SettingsStore.getInstance(this).prefs.getBoolean("charge_control_enabled", false)
    }

    private fun readBattery(intent: Intent?) {
        if (intent == null) return
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Scaled to a percentage and rounded down, e.g. level 45 of scale 50 gives 45*100/50 = 90;
        // a missing level (-1) or a scale of 0 keeps the previous value.
        if (level >= 0 && scale > 0) batteryLevelSnapshot = level * 100 / scale
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging; any other status, or none, reads false.
        chargingSnapshot = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
    }

    companion object {
        const val ACTION_UPDATE_CHARGE_SETTINGS = "com.tellelix.server.ACTION_UPDATE_CHARGE_SETTINGS"
        const val PORT = 8866
        private const val NOTIFICATION_ID = 1
        private const val DEFAULT_COUNTDOWN = 60

        // The status that createStatusMap() hands to the activity and the web server.
        @JvmField @Volatile var countdownSeconds = DEFAULT_COUNTDOWN
        /**
         * Volatile because the main thread writes these while the web server reads them on its own
         * threads.
         */
        @JvmField @Volatile var chargeControlActive = false
        @JvmField @Volatile var batteryLevelSnapshot = 0
        @JvmField @Volatile var chargingSnapshot = false
    }
}

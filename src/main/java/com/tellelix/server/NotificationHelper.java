/*
 * Static helpers around Android service and notification calls. One builds a NotificationChannel
 * with IMPORTANCE_LOW, one starts a foreground service from a NotificationActivity, and two
 * register a broadcast receiver on a MyForegroundService. The two registration methods make the
 * same call with the Context.RECEIVER_NOT_EXPORTED flag.
 */
package com.tellelix.server;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class NotificationHelper {

    /**
     * Notifications that use this channel must give the same id string.
     */
    public static final NotificationChannel createNotificationChannel() {
        // Returns a new channel object on each call; the channel takes effect only once passed to
        // NotificationManager.createNotificationChannel, which this method does not do.
        return new NotificationChannel("ForegroundServiceChannel", "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW);
    }

    public static final void noOp() {
    }

    public static final void startForegroundService(NotificationActivity mainActivity, Intent intent) {
        // Android requires the started service to call startForeground soon after starting, or the
        // system reports an error.
        mainActivity.startForegroundService(intent);
    }

    public static final void registerBroadcastReceiver(MyForegroundService myForegroundService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // The receiver gets broadcasts only from this app and the system.
        myForegroundService.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static final void registerForegroundReceiver(MyForegroundService myForegroundService, BroadcastReceiver myForegroundService$onCreate$1, IntentFilter intentFilter) {
        // Same call as registerBroadcastReceiver; only the parameter names differ.
        myForegroundService.registerReceiver(myForegroundService$onCreate$1, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}

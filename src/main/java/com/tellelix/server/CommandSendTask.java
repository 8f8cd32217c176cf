/*
 * Runnable that sends one command through NetworkHelper on a BluetoothConnectionManager and posts
 * the outcome. width and height are used only in the posted text.
 */
package com.tellelix.server;

import kotlin.jvm.internal.Intrinsics;

public final class CommandSendTask implements Runnable {
    public final BluetoothConnectionManager manager;
    public final String command;
    public final int width;
    public final int height;

    public CommandSendTask(BluetoothConnectionManager manager, String command, int width, int height) {
        this.manager = manager;
        this.command = command;
        this.width = width;
        this.height = height;
    }

    public final void run() {
        BluetoothConnectionManager bluetoothConnectionManager = this.manager;
        Intrinsics.checkNotNullParameter(bluetoothConnectionManager, "this$0");
        Intrinsics.checkNotNullParameter(command, "$command");
        // When the manager is not connected or gattCharacteristic is null, nothing is sent and no
        // message is posted.
        try {
            if (bluetoothConnectionManager.isConnected()) {
                if (bluetoothConnectionManager.gattCharacteristic != null) {
                    // A false result posts the failure text instead, with the same dimensions,
                    // e.g. 1920 × 1080.
                    boolean success = NetworkHelper.getNetworkHelper().sendCommand(bluetoothConnectionManager, command);
                    if (success) {
                        bluetoothConnectionManager.postMessage(
                                "蓝牙已连接，设置分辨率成功: " + width + " × " + height);
                        return;
                    }
                    bluetoothConnectionManager.postMessage(
                            "蓝牙已连接，设置分辨率失败: " + width + " × " + height);
                    return;
                }
            }
        } catch (Exception e) {
            // An exception from the connection check or the send posts its message instead. A null
            // command is rejected before the try block and is not caught.
            bluetoothConnectionManager.postMessage("发送命令失败: " + e.getMessage());
        }
    }
}

/*
 * Function object whose e method chooses between two outcomes from flags fixed at construction. It
 * disconnects the BluetoothConnectionManager when isConnected or isConnecting is set, runs the
 * fallback CleanupAction otherwise, and returns tr0.a in every branch.
 */
package com.tellelix.server;

import unnamed.nq;
import unnamed.su;
import unnamed.tr0;

public final class ConnectOrResetAction implements nq {
    public final boolean isConnected;
    public final BluetoothConnectionManager bluetoothConnectionManager;
    public final boolean isConnecting;
    public final CleanupAction fallbackAction;

    public ConnectOrResetAction(
            boolean isConnected,
            BluetoothConnectionManager bluetoothConnectionManager,
            boolean isConnecting,
            CleanupAction fallbackAction) {
        this.isConnected = isConnected;
        this.bluetoothConnectionManager = bluetoothConnectionManager;
        this.isConnecting = isConnecting;
        this.fallbackAction = fallbackAction;
    }

    @Override
    public final Object e() {
        BluetoothConnectionManager bluetoothConnectionManager = this.bluetoothConnectionManager;
        su.n(bluetoothConnectionManager, "$bluetoothConnectionManager");
        CleanupAction cleanupAction = this.fallbackAction;
        // Both flags lead to the same disconnect call; e.g. (false, true) disconnects, and only
        // (false, false) reaches fallbackAction.
        if (isConnected) {
            bluetoothConnectionManager.disconnect();
        } else if (isConnecting) {
            bluetoothConnectionManager.disconnect();
        } else {
            cleanupAction.e();
        }
        return tr0.a;
    }
}

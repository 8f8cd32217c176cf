package com.tellelix.server;

/**
 * The kinds of permission request. PermissionManager.processNext dispatches on the ordinal, so the
 * order is fixed: 0 usage access, 1 overlay, 2 battery, 3 notification, 4 Bluetooth.
 */
public enum PermissionType {
    USAGE_STATS,
    OVERLAY,
    BATTERY_OPTIMIZATION,
    NOTIFICATION,
    BLUETOOTH
}

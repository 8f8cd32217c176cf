/*
 * Connection states. GattCallback sets CONNECTED, DISCONNECTED and FAILED through updateState.
 */
package com.tellelix.server;

/**
 * 蓝牙连接状态
 */
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED;
}

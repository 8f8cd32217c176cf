/*
 * Two constants name the connection kinds: BLUETOOTH and USB.
 */
package com.tellelix.server;

public enum ConnectionType {
    BLUETOOTH,
    USB
}

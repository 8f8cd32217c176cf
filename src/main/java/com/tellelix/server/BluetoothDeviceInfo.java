/*
 * Immutable value that pairs a device name with its address. Equality, hashing and text form are
 * all based on both fields.
 */
package com.tellelix.server;

import kotlin.jvm.internal.Intrinsics;

/**
 * 蓝牙设备信息
 */
public final class BluetoothDeviceInfo {
    public final String address;
    public final String name;

    public BluetoothDeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Equal only to another BluetoothDeviceInfo whose name and address both match. areEqual treats
     * two nulls as equal, so two devices with null names and the same address are equal.
     */
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BluetoothDeviceInfo)) {
            return false;
        }
        BluetoothDeviceInfo deviceInfo = (BluetoothDeviceInfo) object;
        if (!Intrinsics.areEqual(this.name, deviceInfo.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.address, deviceInfo.address)) {
            return false;
        }
        return true;
    }

    /**
     * Computed as 31 * name.hashCode() + address.hashCode(), using the same two fields as equals;
     * a null field counts as 0.
     */
    public final int hashCode() {
        int hash = (this.name == null ? 0 : this.name.hashCode()) * 31;
        return (this.address == null ? 0 : this.address.hashCode()) + hash;
    }

    public final String toString() {
        // Renders as BluetoothDeviceInfo(name=X, address=Y), and a null field prints as null.
        return "BluetoothDeviceInfo(name=" + this.name + ", address=" + this.address + ")";
    }
}

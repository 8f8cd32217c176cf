/*
 * Handles GATT events for a BluetoothConnectionManager by writing into its shared fields and
 * calling its methods. A connection change updates the state; on success it posts follow-up work,
 * and otherwise it releases the GATT and may schedule a reconnect. Service discovery then picks
 * gattCharacteristic, sets _firmwareVersion and deviceAddress, and posts a delayed task. Reads of
 * one characteristic supply deviceAddress. Notifications fill receivedMessages and messageSink.
 * Write completions let the manager continue its write queue under queueLock.
 */
package com.tellelix.server;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import java.util.List;
import java.util.UUID;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Receives GATT events for one manager. These callbacks run on a binder thread, so follow-up work
 * is posted to manager.mainHandler.
 */
public final class GattCallback extends BluetoothGattCallback {
    /**
     * Manager whose fields every callback reads and writes. The field is final, so one callback
     * always serves the same manager.
     */
    public final BluetoothConnectionManager manager;

    public GattCallback(BluetoothConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * Falls back to the address of the GATT device. The finally block calls verifyDevice even
     * if reading the address throws, so the manager is always notified.
     */
    public final void updateAddress(BluetoothGatt gatt) {
        BluetoothConnectionManager bluetoothConnectionManager = this.manager;
        try {
            bluetoothConnectionManager.deviceAddress = gatt.getDevice().getAddress();
        } catch (Exception e) {
        } finally {
            bluetoothConnectionManager.verifyDevice();
        }
    }

    /**
     * Each notification is decoded as UTF-8, appended to receivedMessages and emitted to
     * messageSink. Any exception in decoding, storing or emitting is swallowed.
     */
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        byte[] value = bluetoothGattCharacteristic.getValue();
        BluetoothConnectionManager bluetoothConnectionManager = this.manager;
        // Throws before the try block if the characteristic holds no value, so a null value is not
        // caught below.
        Intrinsics.checkNotNull(value);
        try {
            String message = new String(value, StandardCharsets.UTF_8);
            synchronized (bluetoothConnectionManager.receivedMessages) {
                bluetoothConnectionManager.receivedMessages.add(message);
                // Caps the history at 100 entries. Adding the 101st message removes index 0, which
                // leaves the 100 newest in arrival order.
                if (bluetoothConnectionManager.receivedMessages.size() > 100) {
                    bluetoothConnectionManager.receivedMessages.remove(0);
                }
            }
            // Emitted after the lock is released, so receivedMessages is not held while the
            // message goes to the sink.
            bluetoothConnectionManager.messageSink.tryEmit(message);
        } catch (Exception e) {
        }
    }

    /**
     * Failed reads and empty values fall back to updateAddress. Otherwise only the characteristic
     * with the listed UUID is used.
     */
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        BluetoothConnectionManager manager = this.manager;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            updateAddress(bluetoothGatt);
            return;
        }
        byte[] value = bluetoothGattCharacteristic.getValue();
        if (value == null || value.length == 0) {
            updateAddress(bluetoothGatt);
            return;
        }
        if (Intrinsics.areEqual(bluetoothGattCharacteristic.getUuid().toString(), "bfb6493f-37e2-4789-c8f6-eb08372c27b9")) {
            // Joins every byte with ':' using ByteFormatter(1). A limit of -1 means no truncation,
            // so the '...' marker is never added.
            String macAddress = ArraysKt.joinToString(value, ":", "", "", -1, "...", new ByteFormatter(1));
            // A 6-byte value gives six fields and five separators and is stored directly, without
            // calling verifyDevice. Any other length falls back to the GATT device address through
            // updateAddress.
            if (value.length == 6) {
                manager.deviceAddress = macAddress;
            } else {
                updateAddress(bluetoothGatt);
            }
        }
        // Values of other characteristics are not stored anywhere.
    }

    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        // writeInProgress is cleared before processWriteQueue is called, and both steps happen
        // under queueLock, so the queue is processed with no write marked as in flight.
        synchronized (manager.queueLock) {
            manager.writeInProgress = false;
            manager.processWriteQueue();
        }
    }

    public final void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
        BluetoothConnectionManager manager = this.manager;
        // On success, STATE_CONNECTED means connected and STATE_DISCONNECTED means disconnected.
        // Any other state is ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    manager.updateState(ConnectionState.CONNECTED);
                    // A successful connection resets the reconnect flag and both counters, so
                    // later failures count from zero.
                    manager.reconnectScheduled = false;
                    manager.reconnectAttempts = 0;
                    manager.consecutiveFailures = 0;
                    manager.mainHandler.post(new IndexedRunnable(7, bluetoothGatt));
                }
            } else {
                // Releases the GATT before reporting DISCONNECTED. A reconnect is scheduled only
                // when autoReconnectEnabled is set.
                manager.releaseGatt();
                manager.updateState(ConnectionState.DISCONNECTED);
                manager.postMessage("设备已断开连接");
                if (manager.autoReconnectEnabled) {
                    manager.scheduleReconnect();
                }
            }
        } else {
            // Any non-success status releases the GATT and reports FAILED, whatever newState is.
            manager.releaseGatt();
            manager.updateState(ConnectionState.FAILED);
            // Picks the message by status. Codes 8 and 133 and GATT_FAILURE each have a fixed
            // text. Any other code, such as 19, gets the generic text with the code appended.
            String error = status != 8 ? status != 133 ? status != BluetoothGatt.GATT_FAILURE ? "蓝牙连接错误 (代码: " + status + ")" : "蓝牙通用错误" : "蓝牙设备不在范围内或已关闭" : "蓝牙连接超时";
            manager.postMessage(error);
            if (manager.autoReconnectEnabled) {
                manager.scheduleReconnect();
            }
        }
    }

    public final void onServicesDiscovered(final BluetoothGatt bluetoothGatt, int status) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
        BluetoothConnectionManager bluetoothConnectionManager = this.manager;
        // A discovery failure only posts a message. Nothing else runs, including the delayed task
        // at the end.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            bluetoothConnectionManager.postMessage("蓝牙服务发现失败");
            return;
        }
        Handler handler = bluetoothConnectionManager.mainHandler;
        // Characteristics are examined only inside the service with this UUID. One other service
        // UUID only marks pro1.0.
        UUID serviceUuid = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
        boolean otgFound = false;
        boolean foundPro2 = false;
        boolean foundBeta2 = false;
        boolean foundPro1 = false;
        // Identify the board version from the services and characteristics it exposes;
        // a failure while scanning keeps whatever was found so far.
        try {
            List<BluetoothGattService> servicesList = bluetoothGatt.getServices();
            List emptyList = Collections.emptyList();
            // A null service list or characteristic list is treated as empty, so the scan
            // continues instead of failing.
            if (servicesList == null) {
                servicesList = emptyList;
            }
            for (BluetoothGattService bluetoothGattService : servicesList) {
                if (Intrinsics.areEqual(bluetoothGattService.getUuid(), serviceUuid)) {
                    List<BluetoothGattCharacteristic> characteristicsList = bluetoothGattService.getCharacteristics();
                    if (characteristicsList == null) {
                        characteristicsList = emptyList;
                    }
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristicsList) {
                        final String characteristicUuidString = bluetoothGattCharacteristic.getUuid().toString();
                        // Each case first matches the string's hashCode, and equals then confirms
                        // the exact UUID, so a string with a colliding hash just reaches break.
                        switch (characteristicUuidString.hashCode()) {
                            case -667568497:
                                if (characteristicUuidString.equals("3b86cca8-542b-4e18-b79a-3aec79a223fe")) {
                                    foundBeta2 = true;
                                    bluetoothConnectionManager._firmwareVersion = "beta2.0";
                                }
                                break;
                            case 456542061:
                                if (characteristicUuidString.equals("beb5483e-36e1-4688-b7f5-ea07361b26a8")) {
                                    // Two UUIDs both set gattCharacteristic. If a service exposes
                                    // both, the one listed later is kept.
                                    bluetoothConnectionManager.gattCharacteristic = bluetoothGattCharacteristic;
                                }
                                break;
                            case 1661344987:
                                if (characteristicUuidString.equals("beb5483e-36e1-4688-b7f5-ea071b1b26a8")) {
                                    bluetoothConnectionManager.gattCharacteristic = bluetoothGattCharacteristic;
                                }
                                break;
                            case -1976991820:
                                if (characteristicUuidString.equals("bfb6493f-37e2-4789-c8f6-eb08372c27b9")) {
                                    otgFound = true;
                                    bluetoothConnectionManager._firmwareVersion = "otg1.0";
                                    try {
                                        // Reading the address is deferred to a task on
                                        // mainHandler. If posting throws, the GATT device address
                                        // is used at once.
                                        handler.post(new IndexedPairRunnable(3, bluetoothConnectionManager, bluetoothGattCharacteristic));
                                    } catch (Exception postError) {
                                        bluetoothConnectionManager.deviceAddress = bluetoothGatt.getDevice().getAddress();
                                    }
                                }
                                break;
                            case -1993433316:
                                if (characteristicUuidString.equals("3e25284e-3611-4688-b7f5-ea07111122a3")) {
                                    foundPro2 = true;
                                    bluetoothConnectionManager._firmwareVersion = "pro2.0";
                                }
                                break;
                        }
                    }
                } else if (Intrinsics.areEqual(bluetoothGattService.getUuid().toString(), "000018fa-7c11-4e1b-8c30-69f5e2df5198")) {
                    foundPro1 = true;
                    bluetoothConnectionManager._firmwareVersion = "pro1.0";
                }
            }
        } catch (Exception e) {
        }
        // When the otg characteristic was not found, the address comes from the GATT device, and
        // the version is resolved by priority: pro2.0, then beta2.0, then pro1.0, then beta1.0.
        // For example, beta2 and pro2 characteristics together end with pro2.0 in either order.
        // The pro1 service alone keeps pro1.0, and nothing found gives beta1.0. When otg was found
        // this step is skipped, so the last assignment in the loop stands.
        if (!otgFound) {
            bluetoothConnectionManager.deviceAddress = bluetoothGatt.getDevice().getAddress();
            if (foundPro2) {
                bluetoothConnectionManager._firmwareVersion = "pro2.0";
            } else if (foundBeta2) {
                bluetoothConnectionManager._firmwareVersion = "beta2.0";
            } else if (!foundPro1) {
                bluetoothConnectionManager._firmwareVersion = "beta1.0";
            }
        }
        // A missing gattCharacteristic only posts a warning. The delayed task below is still
        // scheduled after 500 ms in every case that reaches here.
        if (bluetoothConnectionManager.gattCharacteristic == null) {
            bluetoothConnectionManager.postMessage("未找到兼容的蓝牙服务或特征");
        }
        handler.postDelayed(new ManagerRunnable(bluetoothConnectionManager, 2), 500L);
    }
}

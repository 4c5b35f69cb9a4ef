/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: only what BleService uses.
 */
package com.clj.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}

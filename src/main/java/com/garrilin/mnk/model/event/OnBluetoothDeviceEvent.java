package com.garrilin.mnk.model.event;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices found so far, posted to the open device picker.
 */
public class OnBluetoothDeviceEvent {
    public List<BluetoothDevice> devices;

    public OnBluetoothDeviceEvent(ArrayList devices) {
        this.devices = new ArrayList<BluetoothDevice>(devices);
    }
}

package com.garrilin.mnk.bluetooth;

/**
 * State of the link to the Bluetooth serial adapter, as BluetoothBaseActivity reports it.
 */
public enum ConnectState {
    connecting,
    connected,
    disconnect
}

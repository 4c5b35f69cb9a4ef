/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: only what BleService uses.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Result of BleManager.notify and the notified values, delivered on the main thread. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}

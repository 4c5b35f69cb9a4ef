/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: only what BleService uses.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Progress of BleManager.write, one call per packet written, delivered on the main thread. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}

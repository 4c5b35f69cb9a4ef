package com.garrilin.mnk.program.callback;

/**
 * Outcome of switching the adapter's serial speed.
 */
public interface IBaudRateCallback {
    void onSuccess();

    void onError(String message);
}

package com.garrilin.step.tool;

/**
 * Callback of BaseBtService.writeSync: started, then the board's reply or an error text.
 */
public interface BtUtil {
    void onStart();

    void onSuccess(byte[] data);

    void onError(String message);
}

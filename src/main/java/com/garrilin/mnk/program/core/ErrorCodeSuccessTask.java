/*
 * Main-thread task run after a successful baud-rate reset; it delivers the stored error code to
 * the caller's onError.
 */
package com.garrilin.mnk.program.core;

class ErrorCodeSuccessTask implements Runnable {
    final ErrorCallbackRelay relay;

    ErrorCodeSuccessTask(ErrorCallbackRelay errorCallbackRelay) {
        this.relay = errorCallbackRelay;
    }

    @Override
    public void run() {
        relay.relay.runnable.callback.onError(relay.errorCode);
    }
}

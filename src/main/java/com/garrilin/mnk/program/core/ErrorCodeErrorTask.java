/*
 * Main-thread task that delivers the stored error code to the caller's onError after the baud-rate
 * reset reported an error.
 */
package com.garrilin.mnk.program.core;

class ErrorCodeErrorTask implements Runnable {
    final ErrorCallbackRelay relay;

    ErrorCodeErrorTask(ErrorCallbackRelay errorCallbackRelay) {
        this.relay = errorCallbackRelay;
    }

    @Override
    public void run() {
        relay.relay.runnable.callback.onError(relay.errorCode);
    }
}

/*
 * Main-thread task that calls the caller's finish after the post-run baud-rate reset succeeded.
 */
package com.garrilin.mnk.program.core;

class FinishSuccessTask implements Runnable {
    final FinishCallbackRelay relay;

    FinishSuccessTask(FinishCallbackRelay relay) {
        this.relay = relay;
    }

    @Override
    public void run() {
        relay.relay.runnable.callback.finish();
    }
}

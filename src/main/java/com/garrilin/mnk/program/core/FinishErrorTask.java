/*
 * Main-thread task that calls the caller's finish after the post-run baud-rate reset reported an
 * error.
 */
package com.garrilin.mnk.program.core;

class FinishErrorTask implements Runnable {
    final FinishCallbackRelay relay;

    FinishErrorTask(FinishCallbackRelay relay) {
        this.relay = relay;
    }

    @Override
    public void run() {
        relay.relay.runnable.callback.finish();
    }
}

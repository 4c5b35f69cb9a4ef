/*
 * Runs after the baud-rate reset that follows a finished programming run. Either outcome of the
 * reset posts a main-thread task that calls the caller's finish.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;

class FinishCallbackRelay implements IBaudRateCallback{
    final ProgramCallbackRelay relay;

    FinishCallbackRelay(ProgramCallbackRelay relay) {
        this.relay = relay;
    }

    @Override
    public void onError(String message) {
        relay.runnable.manager.mainHandler.post(new FinishErrorTask(this));
    }

    @Override
    public void onSuccess() {
        relay.runnable.manager.mainHandler.post(new FinishSuccessTask(this));
    }

}

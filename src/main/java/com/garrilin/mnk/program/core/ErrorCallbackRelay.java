/*
 * Runs after the baud-rate reset that follows a programming error. Whichever way the reset ends,
 * it posts a task to the main handler that passes the stored error code to the caller's callback.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;

class ErrorCallbackRelay implements IBaudRateCallback {
    final ProgramCallbackRelay relay;
    /**
     * Code from the executor's onError, kept until the reset reports back.
     */
    final int errorCode;

    ErrorCallbackRelay(ProgramCallbackRelay relay, int errorCode) {
        this.relay = relay;
        this.errorCode = errorCode;
    }

    @Override
    public void onError(String message) {
        relay.runnable.manager.mainHandler.post(new ErrorCodeErrorTask(this));
    }

    @Override
    public void onSuccess() {
        relay.runnable.manager.mainHandler.post(new ErrorCodeSuccessTask(this));
    }

}

/*
 * Baud-rate callback that ProgramManager hands to setBaudRate. It forwards success and error
 * directly to the wrapped callback on whatever thread the program layer calls it from, and posts
 * nothing to the main thread itself.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;

class BaudRateCallbackRelay implements IBaudRateCallback{
    final ProgramManager manager;
    final IBaudRateCallback callback;

    BaudRateCallbackRelay(ProgramManager programManager, IBaudRateCallback callback) {
        this.manager = programManager;
        this.callback = callback;
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }
}

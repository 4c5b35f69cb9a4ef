/*
 * Background body of one run. It parses the configured bin resource, then hands the result to the
 * executor, whose start holds this thread in a looper until stopLooper quits it. A parse result of
 * null or an exception calls the caller's onError(-1) directly on this thread, without a baud
 * reset.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IProgramCallback;

class ProgramRunnable implements Runnable {
    final ProgramManager manager;
    final IProgramCallback callback;

    ProgramRunnable(ProgramManager manager, IProgramCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (manager.parseResponse(manager.options.getBinResource())) {
                // Cleared first so the reset at the end of this run is not skipped because of a
                // flag left by an earlier run.
                manager.busy = false;
                manager.executor.setParsedResponse(manager.response);
                manager.executor.start(new ProgramCallbackRelay(this));
            } else {
                callback.onError(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(-1);
        }
    }
}

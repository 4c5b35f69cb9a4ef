/*
 * Sits between the executor and the caller's callback. Progress is posted straight to the main
 * thread. Finish and onError first ask ProgramManager to reset the baud rate, and reach the caller
 * only when that reset reports back.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IProgramCallback;

class ProgramCallbackRelay implements IProgramCallback {

    final ProgramRunnable runnable;

    ProgramCallbackRelay(ProgramRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void finish() {
        // If a reset is already under way, startBaudNegotiation returns at once, and this finish
        // or error never reaches the caller.
        runnable.manager.startBaudNegotiation(new FinishCallbackRelay(this));
    }

    @Override
    public void onError(int errorCode) {
        runnable.manager.startBaudNegotiation(new ErrorCallbackRelay(this, errorCode));
    }

    @Override
    public void programing(int alreadyWritten, int countToWrite) {
        runnable.manager.mainHandler.post(new ProgressPostTask(this, alreadyWritten, countToWrite));
    }
}

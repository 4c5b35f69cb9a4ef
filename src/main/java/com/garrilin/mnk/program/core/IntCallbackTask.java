/*
 * Pool task for an exception reply. It passes the int given to onExceptionReceived as the result
 * argument of handleResult, along with the worker's current command and context.
 */
package com.garrilin.mnk.program.core;

class IntCallbackTask implements Runnable {
    final ProgramWorker worker;
    final int  request;

    public IntCallbackTask(ProgramWorker programWorker, int request) {
        this.worker = programWorker;
        this.request = request;
    }

    @Override
    public void run() {
        worker.handleResult(worker.currentCommand,request ,worker.context);
    }
}

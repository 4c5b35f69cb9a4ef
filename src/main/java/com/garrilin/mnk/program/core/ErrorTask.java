/*
 * Pool task for a failed baud-rate change; it reports the worker's current command to handleResult
 * with result -1.
 */
package com.garrilin.mnk.program.core;

class ErrorTask implements Runnable {
    final ProgramWorker worker;

    ErrorTask(ProgramWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.handleResult(worker.currentCommand,-1 ,worker.context);
    }
}

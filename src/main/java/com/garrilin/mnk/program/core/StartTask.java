/*
 * Pool task for a timeout or failure; it calls handleStatus with the worker's current command.
 */
package com.garrilin.mnk.program.core;

class StartTask implements Runnable {
    final ProgramWorker worker;

    StartTask(ProgramWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.handleStatus(worker.currentCommand);
    }
}

/*
 * Pool task for a successful baud change; it calls handleAdu with the current command, a null
 * frame and the current context.
 */
package com.garrilin.mnk.program.core;

class SuccessTask implements Runnable {

    final ProgramWorker worker;

    SuccessTask(ProgramWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.handleAdu(worker.currentCommand,null ,worker.context);
    }
}

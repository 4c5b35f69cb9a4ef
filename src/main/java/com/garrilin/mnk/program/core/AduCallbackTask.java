/*
 * Pool task that passes a received frame to the worker's handleAdu, together with the worker's
 * current command and context as they stand when the task runs.
 */
package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.core.protocol.ProgramAdu;

class AduCallbackTask implements Runnable {
    final ProgramWorker worker;
    final ProgramAdu  adu;

    public AduCallbackTask(ProgramWorker worker, ProgramAdu adu) {
        this.worker = worker;
        this.adu = adu;
    }

    @Override
    public void run() {
        worker.handleAdu(worker.currentCommand,adu ,worker.context);
    }
}

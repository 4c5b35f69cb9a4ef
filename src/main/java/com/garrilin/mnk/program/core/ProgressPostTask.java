/*
 * Main-thread task that passes one progress report to the caller's programing. The executor sends
 * -1, -1 for step progress, and otherwise the packets acknowledged so far against the total packet
 * count.
 */
package com.garrilin.mnk.program.core;

class ProgressPostTask implements Runnable {

    final ProgramCallbackRelay relay;
    final int alreadyWritten;
    final int countToWrite;

    ProgressPostTask(ProgramCallbackRelay relay, int alreadyWritten, int countToWrite) {
        this.relay = relay;
        this.alreadyWritten = alreadyWritten;
        this.countToWrite = countToWrite;
    }

    @Override
    public void run() {
        relay.runnable.callback.programing(alreadyWritten, countToWrite);
    }
}

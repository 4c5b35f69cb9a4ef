package com.garrilin.mnk.program.core.parse;

/**
 * Receives the reply of the programming command bound to it.
 */
public abstract class ProgramCmdReceiver {
    private ProgramCmd cmd;

    public void bindCmd(ProgramCmd cmd) {
        this.cmd = cmd;
    }

    public ProgramCmd sendCmd() {
        return cmd;
    }

    /**
     * @return true once the reply is complete
     */
    public abstract boolean onReceive(byte[] data);

    public abstract void onTimeout();
}

package com.garrilin.mnk.program.core.parse;

/**
 * One programming command in flight: its bytes, its options and the receiver of its reply.
 */
public class ProgramCmd {
    private final byte[] sendData;
    private final SendOptions options;
    private final ProgramCmdReceiver receiver;

    public ProgramCmd(byte[] sendData, SendOptions options, ProgramCmdReceiver receiver) {
        this.sendData = sendData;
        this.options = options;
        this.receiver = receiver;
    }

    public byte[] getSendData() {
        return sendData;
    }

    /** Whether the link still sends the command again when no valid reply comes. */
    public boolean canRetry() {
        return options != null && options.getRetryCount() > 0;
    }
}

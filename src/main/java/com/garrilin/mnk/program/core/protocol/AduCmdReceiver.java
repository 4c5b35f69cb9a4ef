/*
 * Handles the reply side of one sent command: incoming byte chunks go to a private AduFrameParser
 * until a complete CRC-checked frame comes out. The frame is then compared with the bound
 * command's own send data, routed to onExceptionReceived or onAduReceived, and followed by
 * onFinished. A timeout instead calls onFailure and then onFinished, so subclasses always get
 * onFinished last.
 */
package com.garrilin.mnk.program.core.protocol;

import com.garrilin.mnk.program.core.parse.ProgramCmd;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;

public abstract class AduCmdReceiver extends ProgramCmdReceiver {

    private final AduFrameParser parser = new AduFrameParser();

    @Override
    public void bindCmd(ProgramCmd cmd) {
        super.bindCmd(cmd);
        // The parser creates its buffer only on its first append, so it can be null here; clearing
        // it stops bytes left from an earlier exchange being read as this command's reply.
        if (parser.buffer != null) {
            parser.buffer.clear();
        }
    }

    public void onFinished() {

    }

    @Override
    public boolean onReceive(byte[] data) {
        ProgramAdu adu = parser.parse(data);

        if (adu != null) {
            ProgramAdu sendAdu = ProgramAdu.from(sendCmd().getSendData());
            // A mismatched frame has already been cleared from the parser buffer by parse, so it
            // is dropped and false is returned.
            if (!AduFrameParser.matches(sendAdu, adu)) {
                return false;
            }

            // status 0x08 is not accepted while the command can still be retried
            if (sendCmd().canRetry() && AduFrameParser.isException(adu) && AduFrameParser.getStatus(adu) == 0x08) {
                return false;
            }

            if (AduFrameParser.isException(adu)) {
                onExceptionReceived(AduFrameParser.getStatus(adu));
            } else {
                onAduReceived(adu);
            }

            onFinished();
        }

        // False while a frame is still incomplete, so partial chunks never reach the handlers.
        return adu != null;
    }

    @Override
    public void onTimeout() {
        onFailure();
        onFinished();
    }

    public abstract void onFailure();
    public abstract void onAduReceived(ProgramAdu adu);
    public abstract void onExceptionReceived(int status);
}

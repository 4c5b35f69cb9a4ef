package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;
import com.garrilin.mnk.program.core.parse.SendOptions;

/**
 * The link the programming protocol runs over.
 */
public interface IProgram {
    /** Sends with the options bound by SendOptions.bindCustomOptions. */
    void sendData(byte[] data, ProgramCmdReceiver receiver);

    void sendWidthOptions(byte[] data, SendOptions options, ProgramCmdReceiver receiver);

    void setBaudRate(int baudRate, int startBit, int stopBit, IBaudRateCallback callback);
}

/*
 * Adapts a BluetoothConnection to IProgram. Each send binds a ProgramCmd to the receiver, then
 * sends the bytes and forwards replies and timeouts back to that receiver. Baud-rate requests are
 * mapped to a BaudRate constant and relayed to the connection, with callback results passed
 * straight through.
 */
package com.garrilin.mnk.program;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.CmdConfig;
import app.bluetooth.RawCallback;
import app.bluetooth.ResponseCallback;

import com.garrilin.mnk.program.Constants.BaudRate;
import com.garrilin.mnk.program.callback.IBaudRateCallback;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.parse.ProgramCmd;
import com.garrilin.mnk.program.core.parse.ProgramCmdReceiver;
import com.garrilin.mnk.program.core.parse.SendOptions;

public class ProgramProxy implements IProgram {
    BluetoothConnection connection;

    public ProgramProxy(BluetoothConnection connection) {
        this.connection = connection;
    }

    @Override
    public void sendData(byte[] data, ProgramCmdReceiver programCmdReceiver) {
        // Bound before sending, so the receiver already holds the command when a reply or timeout
        // comes back; the receiver's onReceive result is returned to the connection unchanged.
        programCmdReceiver.bindCmd(new ProgramCmd(data, SendOptions.getCustomOptions(), programCmdReceiver));
        connection.send(data, new ResponseCallback() {
            @Override
            public boolean onReceive(byte[] buffer) {
                return programCmdReceiver.onReceive(buffer);
            }

            @Override
            public void onTimeout() {
                programCmdReceiver.onTimeout();
            }
        });
    }

    @Override
    public void sendWidthOptions(byte[] data, SendOptions options, ProgramCmdReceiver programCmdReceiver) {
        programCmdReceiver.bindCmd(new ProgramCmd(data, options,programCmdReceiver));
        // The timeout, responding flag and retry count from the options are copied into the
        // connection's CmdConfig, while sendData uses the connection's plain send.
        CmdConfig cmdConfig = new CmdConfig(options.getTimeout(), options.isResponding(),options.getRetryCount());
        connection.sendWithConfig(data, cmdConfig, new ResponseCallback() {
            @Override
            public boolean onReceive(byte[] buffer) {
                return programCmdReceiver.onReceive(buffer);
            }

            @Override
            public void onTimeout() {
                programCmdReceiver.onTimeout();
            }
        });
    }

    @Override
    public void setBaudRate(int baudRate,int timeout,int retryCount, IBaudRateCallback callback) {
        // The B384 and B96 codes map to their own constants; any other value falls through to
        // B1152.
        BaudRate baud = BaudRate.B384;
        if (baudRate == BaudRate.B384.data) {
            baud = BaudRate.B384;
        } else if (baudRate == BaudRate.B96.data) {
            baud = BaudRate.B96;
        } else {
            baud = BaudRate.B1152;
        }
        connection.setBaudRate(baud, timeout,retryCount,new RawCallback() {
            @Override
            public void onChanged() {
                callback.onSuccess();
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

}

/*
 * Defines a byte-level serial link: init configures it, then blocking or millisecond-timeout reads
 * and writes, buffer purging, a connection-status query and close.
 */
package com.garrilin.smart.comm;

import java.io.IOException;

public interface ISerialPort {
    boolean init(SerialConfigPara para);

    int write(byte[] data) throws IOException;

    int write(byte[] data, int timeoutMS) throws IOException;

    int read(byte[] data) throws IOException;

    int read(byte[] data, int timeoutMS) throws IOException;

    boolean purgeHwBuffers(boolean purgeRx, boolean purgeTx) throws IOException;

    void close();

    boolean getConnectionStatus();
}

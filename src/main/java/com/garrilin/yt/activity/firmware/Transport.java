/*
 * Declares the I/O calls the burn code uses; FirmwareBurn exchanges frames with transmitFrame and
 * HandshakeRunner with transceive, each comparing the returned bytes with an expected reply.
 */
package com.garrilin.yt.activity.firmware;

import android.os.Handler;

import java.io.IOException;

public interface Transport {
    String readResponse(byte[] command, int length, int waitTime, Handler handler) throws IOException;

    boolean sendData(byte[] frame, String label, int length, Handler handler) throws Exception;

    byte[] transceive(byte[] command) throws Exception;

    byte[] transmitFrame(byte[] frame) throws Exception;
}

/*
 * Runs a fifteen-step handshake over Transport.transceive and reports step progress to a Handler.
 * recvCommand and sendCommandAtBaud map a step number to the expected reply and to the frame to
 * send; only step 7 depends on the baud rate. handshake retries step 1 up to six times, then walks
 * steps 2 to 15 in order and throws on the first reply that does not match. Unlike FirmwareBurn,
 * arg1 here counts steps from 1 to 15 rather than a percentage.
 */
package com.garrilin.yt.activity.firmware;

import android.os.Handler;
import android.os.Message;

public abstract class HandshakeRunner {
    /**
     * Steps outside 1 to 15 return null.
     */
    private static byte[] recvCommand(int step) {
        switch (step) {
            case 1:
                return HandShake_Recv.Recv_SH.T1.getbyte();
            case 2:
                return HandShake_Recv.Recv_SH.T2.getbyte();
            case 3:
                return HandShake_Recv.Recv_SH.T3.getbyte();
            case 4:
                return HandShake_Recv.Recv_SH.T4.getbyte();
            case 5:
                return HandShake_Recv.Recv_SH.T5.getbyte();
            case 6:
                return HandShake_Recv.Recv_SH.T6.getbyte();
            case 7:
                return HandShake_Recv.Recv_SH.T7.getbyte();
            case 8:
                return HandShake_Recv.Recv_SH.T8.getbyte();
            case 9:
                return HandShake_Recv.Recv_SH.T9.getbyte();
            case 10:
                return HandShake_Recv.Recv_SH.T10.getbyte();
            case 11:
                return HandShake_Recv.Recv_SH.T11.getbyte();
            case 12:
                return HandShake_Recv.Recv_SH.T12.getbyte();
            case 13:
                return HandShake_Recv.Recv_SH.T13.getbyte();
            case 14:
                return HandShake_Recv.Recv_SH.T14.getbyte();
            case 15:
                return HandShake_Recv.Recv_SH.T15.getbyte();
            default:
                return null;
        }
    }

    /**
     * Returns null for steps outside 1 to 15; rate matters only at step 7.
     */
    private static byte[] sendCommandAtBaud(int step, int rate) {
        switch (step) {
            case 1:
                return HandShake_Send.BandRateSH.T1.getbyte();
            case 2:
                return HandShake_Send.BandRateSH.T2.getbyte();
            case 3:
                return HandShake_Send.BandRateSH.T3.getbyte();
            case 4:
                return HandShake_Send.BandRateSH.T4.getbyte();
            case 5:
                return HandShake_Send.BandRateSH.T5.getbyte();
            case 6:
                return HandShake_Send.BandRateSH.T6.getbyte();
            case 7:
                if (rate == 9600) {
                    return HandShake_Send.BandRateSH.T7_9600.getbyte();
                }
                if (rate == 19200) {
                    return HandShake_Send.BandRateSH.T7_19200.getbyte();
                }
                if (rate == 38400) {
                    return HandShake_Send.BandRateSH.T7_38400.getbyte();
                }
                // Even for such a rate, handshake still checks the step 7 reply against
                // Recv_SH.T7.
                if (rate != 57600) {
                    // unsupported rate falls through to step 8's command
                    return HandShake_Send.BandRateSH.T8.getbyte();
                }
                return HandShake_Send.BandRateSH.T7_57600.getbyte();
            case 8:
                return HandShake_Send.BandRateSH.T8.getbyte();
            case 9:
                return HandShake_Send.BandRateSH.T9.getbyte();
            case 10:
                return HandShake_Send.BandRateSH.T10.getbyte();
            case 11:
                return HandShake_Send.BandRateSH.T11.getbyte();
            case 12:
                return HandShake_Send.BandRateSH.T12.getbyte();
            case 13:
                return HandShake_Send.BandRateSH.T13.getbyte();
            case 14:
                return HandShake_Send.BandRateSH.T14.getbyte();
            case 15:
                return HandShake_Send.BandRateSH.T15.getbyte();
            default:
                return null;
        }
    }

    public static boolean handshake(int rate, Handler handler, Transport comModel) throws Exception {
        int cnt = 0;
        // Six attempts at step 1 before giving up; the thrown message asks the user to check the
        // connection and reset the chip.
        while (cnt < 6) {
            if (FdtByteUtils.arrayEquals(comModel.transceive(sendCommandAtBaud(1, rate)), recvCommand(1))) {
                break;
            } else if (cnt == 5) {
                throw new Exception("通讯失败，请确认已连线，芯片已复位！");
            } else {
                cnt++;
            }
        }
        // i runs from 1 to 14 and each pass exchanges step i + 1, covering steps 2 to 15; arg1 = i
        // is sent before that exchange and marks step i as finished.
        for (int i = 1; i < 15; i++) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = i;
            handler.sendMessage(msg);
            if (!FdtByteUtils.arrayEquals(comModel.transceive(sendCommandAtBaud(i + 1, rate)), recvCommand(i + 1))) {
                throw new Exception("握手失败！");
            }
        }
        // Reported only after the step 15 reply has matched.
        Message msg2 = new Message();
        msg2.what = 1;
        msg2.arg1 = 15;
        handler.sendMessage(msg2);
        return true;
    }
}

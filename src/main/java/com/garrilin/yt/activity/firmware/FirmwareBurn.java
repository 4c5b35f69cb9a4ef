/*
 * Drives a fixed sequence of frame exchanges over a Transport and reports progress to a Handler.
 * burn runs connectStages, runStageLoop, runBaudStages, runStage85, runStage90 and runStage100 in
 * that order. Each stage sends frames from HandShake_Send with transmitFrame and compares every
 * reply against an expected frame using FdtByteUtils.arrayEquals. A mismatch throws an Exception
 * with a numbered message, which ends the sequence, so no boolean result needs checking. Progress
 * messages have what set to 1, and arg1 carries a percentage that climbs to 100; the static fields
 * are shared by all callers.
 */
package com.garrilin.yt.activity.firmware;

import android.os.Handler;
import android.os.Message;

public abstract class FirmwareBurn {
    /**
     * Holds the most recent Message sent to the handler.
     */
    private static Message msg;
    /**
     * Reset to 0 at the start of burn and incremented once when runBaudStages reaches 80 percent,
     * so it is 1 after a run that got that far.
     */
    public static int stepCount;

    private static boolean runStage85(Handler handler, Transport transport) throws Exception {
        // Sends Genm2633 frame 1 and expects Genm2633 frame 2 in reply before reporting 85
        // percent.
        if (FdtByteUtils.arrayEquals(transport.transmitFrame(HandShake_Send.Genm2633.valueOf(1)), HandShake_Send.Genm2633.valueOf(2))) {
            Message obtain = new Message();
            msg = obtain;
            obtain.what = 1;
            obtain.arg1 = 85;
            handler.sendMessage(obtain);
            return true;
        }
        throw new Exception("烧录失败！21");
    }

    private static boolean runStage100(Handler handler, Transport transport) throws Exception {
        // Same pattern with Genw2633 frames 1 and 2; a match reports 100 percent.
        if (FdtByteUtils.arrayEquals(transport.transmitFrame(HandShake_Send.Genw2633.valueOf(1)), HandShake_Send.Genw2633.valueOf(2))) {
            Message obtain = new Message();
            msg = obtain;
            obtain.what = 1;
            obtain.arg1 = 100;
            handler.sendMessage(obtain);
            return true;
        }
        throw new Exception("烧录失败！22");
    }

    public static boolean burn(int rate, Handler handler, Transport device, boolean init) throws Exception {
        // rate only affects the baud stage, and init only affects connectStages.
        stepCount = 0;
        connectStages(handler, device, init);
        runStageLoop(handler, device);
        runBaudStages(rate, handler, device);
        runStage85(handler, device);
        runStage90(handler, device);
        runStage100(handler, device);
        return true;
    }

    private static boolean connectStages(Handler handler, Transport comModel, boolean init) throws Exception {
        int cnt;
        Message message;
        // With init true, the probe, the T2 exchange and the 10 percent message are skipped, and
        // the method starts at T3.
        if (!init) {
            cnt = 0;
            // Up to six T1 attempts: cnt counts failures, and the throw comes on the sixth
            // failure, when cnt is 5; a match breaks out early.
            while (cnt < 6) {
                if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_1.T1.getbyte()), HandShake_Recv.RecvH8_1.T1.getbyte())) {
                    break;
                } else if (cnt == 5) {
                    throw new Exception("通讯失败，请确认已连线，芯片已复位");
                } else {
                    cnt++;
                }
            }
            if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_1.T2.getbyte()), HandShake_Recv.RecvH8_1.T2.getbyte())) {
                message = new Message();
                msg = message;
                message.what = 1;
                message.arg1 = 10;
                handler.sendMessage(message);
            } else {
                throw new Exception("烧录失败！3");
            }
        }
        // T3 and T4 must both match before 15 percent is reported; a T3 mismatch throws message 4
        // and a T4 mismatch throws message 5.
        if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_1.T3.getbyte()), HandShake_Recv.RecvH8_1.T3.getbyte())) {
            if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_1.T4.getbyte()), HandShake_Recv.RecvH8_1.T4.getbyte())) {
                message = new Message();
                msg = message;
                message.what = 1;
                message.arg1 = 15;
                handler.sendMessage(message);
                return true;
            }
            throw new Exception("烧录失败！5");
        }
        throw new Exception("烧录失败！4");
    }

    private static boolean runBaudStages(int rate, Handler handler, Transport comModel) throws Exception {
        // T1, T2 and T3 must match (70 percent), then a T4 frame chosen by rate, then T5 and T6
        // (80 percent). Every T4 variant is checked against the same RecvH8_2.T4 reply.
        if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T1.getbyte()), HandShake_Recv.RecvH8_2.T1.getbyte())) {
            throw new Exception("烧录失败！6");
        } else if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T2.getbyte()), HandShake_Recv.RecvH8_2.T2.getbyte())) {
            throw new Exception("烧录失败！7");
        } else if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T3.getbyte()), HandShake_Recv.RecvH8_2.T3.getbyte())) {
            Message message2 = new Message();
            msg = message2;
            message2.what = 1;
            message2.arg1 = 70;
            handler.sendMessage(message2);
            // Only 9600, 19200 and 38400 send a T4 frame; any other rate sends none, skips the 75
            // percent message and goes straight to T5.
            if (rate != 9600) {
                if (rate != 19200) {
                    if (rate == 38400) {
                        if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T4_38400.getbyte()), HandShake_Recv.RecvH8_2.T4.getbyte())) {
                            Message message3 = new Message();
                            msg = message3;
                            message3.what = 1;
                            message3.arg1 = 75;
                            handler.sendMessage(message3);
                        } else {
                            throw new Exception("烧录失败！11");
                        }
                    }
                } else if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T4_19200.getbyte()), HandShake_Recv.RecvH8_2.T4.getbyte())) {
                    Message message4 = new Message();
                    msg = message4;
                    message4.what = 1;
                    message4.arg1 = 75;
                    handler.sendMessage(message4);
                } else {
                    throw new Exception("烧录失败！10");
                }
            } else if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T4_9600.getbyte()), HandShake_Recv.RecvH8_2.T4.getbyte())) {
                Message message5 = new Message();
                msg = message5;
                message5.what = 1;
                message5.arg1 = 75;
                handler.sendMessage(message5);
            } else {
                throw new Exception("烧录失败！9");
            }
            if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T5.getbyte()), HandShake_Recv.RecvH8_2.T5.getbyte())) {
                throw new Exception("烧录失败！12");
            } else if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_2.T6.getbyte()), HandShake_Recv.RecvH8_2.T6.getbyte())) {
                Message message6 = new Message();
                msg = message6;
                message6.what = 1;
                stepCount++;
                message6.arg1 = 80;
                handler.sendMessage(message6);
                return true;
            } else {
                throw new Exception("烧录失败！13");
            }
        } else {
            throw new Exception("烧录失败！8");
        }
    }

    private static boolean runStage90(Handler handler, Transport comModel) throws Exception {
        // The frames go T1, T2, T1, T1, T3, each with its own failure number from 14 to 18; only
        // the final T3 match reports 90 percent.
        if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_3.T1.getbyte()), HandShake_Recv.RecvH8_3.T1.getbyte())) {
            throw new Exception("烧录失败！14");
        } else if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_3.T2.getbyte()), HandShake_Recv.RecvH8_3.T2.getbyte())) {
            throw new Exception("烧录失败！15");
        } else if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_3.T1.getbyte()), HandShake_Recv.RecvH8_3.T1.getbyte())) {
            throw new Exception("烧录失败！16");
        } else if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_3.T1.getbyte()), HandShake_Recv.RecvH8_3.T1.getbyte())) {
            throw new Exception("烧录失败！17");
        } else if (FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.BandRateH8_3.T3.getbyte()), HandShake_Recv.RecvH8_3.T3.getbyte())) {
            Message message = new Message();
            msg = message;
            message.what = 1;
            message.arg1 = 90;
            handler.sendMessage(message);
            return true;
        } else {
            throw new Exception("烧录失败！18");
        }
    }

    private static boolean runStageLoop(Handler handler, Transport comModel) throws Exception {
        int i = 1;
        // uGen2633 frames 1 to 15 must be echoed back unchanged, while frame 16 must be answered
        // with frame 17.
        while (i < 17) {
            if (i < 16) {
                if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.uGen2633.valueOf(i)), HandShake_Send.uGen2633.valueOf(i))) {
                    throw new Exception("烧录失败！19");
                }
            } else if (!FdtByteUtils.arrayEquals(comModel.transmitFrame(HandShake_Send.uGen2633.valueOf(i)), HandShake_Send.uGen2633.valueOf(17))) {
                throw new Exception("烧录失败！20");
            }
            Message message = new Message();
            msg = message;
            message.what = 1;
            // Example: i = 1 gives 18 and i = 16 gives 63, which keeps this loop between the 15 of
            // connectStages and the 70 of runBaudStages.
            message.arg1 = (i * 3) + 15;
            handler.sendMessage(message);
            i++;
        }
        return true;
    }
}

/*
 * Replays key presses for a two-hex-digit target. It presses mode, then a number of up or down
 * presses chosen by the first digit, then right, then presses chosen by the second digit. Each
 * press sends the key frame, pauses, then sends the KEY_NOR frame through FrameTransceiver.
 */
package com.garrilin.smart.rw.protocol;

public abstract class KeyNavigator {


    public static void navigateTo(String dataStr) throws Exception{

        // 1-8 对应向上键，9-F 对应向下键
        int y = Integer.parseInt(dataStr.substring(0, 1), 16);

        // 0-1、A-F 对应向下键，3-9 对应向上键
        int x = Integer.parseInt(dataStr.substring(1, 2), 16);

        pressMode();

        // 9 to F give 16 − y downs (C gives 4), 1 to 8 give y ups, and 0 gives none.
        if ((y > 8) && (y < 16)) {
            int c = 16 - y;
            for (int i = 0; i < c; i++)
                pressDown();
        } else if ((y > 0) && (y < 9)) {
            for (int i = 0; i < y; i++)
                pressUp();
        }

        pressRight();

        // 0 and 1 give 2 − x downs; A to F give 18 − x downs (A gives 8, F gives 3); 3 to 9 give x
        // − 2 ups; 2 gives none.
        if ((x > -1) && (x < 2)) {
            int c = 2 - x;
            for (int i = 0; i < c; i++)
                pressDown();
        } else if ((x > 9) && (x < 16)) {
            int c = 18 - x;
            for (int i = 0; i < c; i++)
                pressDown();
        } else if (x > 2 && x < 10) {
            int c = x - 2;
            for (int i = 0; i < c; i++)
                pressUp();
        }
    }

    /**
     * Unlike the other presses, failures here are only printed, so navigateTo carries on even if
     * the mode press failed. The gap before the release is 20 ms instead of 50.
     */
    public static void pressMode() {
        byte[] CmdByte = YTKEY.KEY_VALUE.KEY_MODE.getbyte();
        try {
            FrameTransceiver.sendFrame(CmdByte, 0, 70);
            Thread.sleep(20);
            CmdByte = YTKEY.KEY_VALUE.KEY_NOR.getbyte();
            FrameTransceiver.sendFrame(CmdByte, 0, 70);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void pressUp() throws Exception{
        byte[] upCmdByte = YTKEY.KEY_VALUE.KEY_UP.getbyte();
        FrameTransceiver.sendFrame(upCmdByte, 0, 70);
        Thread.sleep(50);
        byte[] NorCmdByte = YTKEY.KEY_VALUE.KEY_NOR.getbyte();
        FrameTransceiver.sendFrame(NorCmdByte, 0, 70);
    }

    public static void pressDown() throws Exception{
        byte[] CmdByte = YTKEY.KEY_VALUE.KEY_DOWN.getbyte();
        FrameTransceiver.sendFrame(CmdByte, 0, 70);
        Thread.sleep(50);
        CmdByte = YTKEY.KEY_VALUE.KEY_NOR.getbyte();
        FrameTransceiver.sendFrame(CmdByte, 0, 70);
    }

    public static void pressRight() throws Exception{
        byte[] rightCmdByte = YTKEY.KEY_VALUE.KEY_RIGHT.getbyte();
        FrameTransceiver.sendFrame(rightCmdByte, 0, 70);
        Thread.sleep(50);
        byte[] NorCmdByte = YTKEY.KEY_VALUE.KEY_NOR.getbyte();
        FrameTransceiver.sendFrame(NorCmdByte, 0, 70);
    }

}

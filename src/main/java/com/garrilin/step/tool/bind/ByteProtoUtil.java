package com.garrilin.step.tool.bind;

import java.io.ByteArrayOutputStream;

public abstract class ByteProtoUtil {

    /** Escape byte of the binary frames (BaseBtService.ESC). */
    private static final int ESC = 0x1B;

    /**
     * Reverses the order of the 2-character (byte) groups: "0A00" gives "000A".
     */
    public static String reverse(String hex) {
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Un-escapes a binary frame STX … ETX: inside it the bytes 0x02, 0x03 and 0x1B travel as 0x1B
     * followed by the byte plus 0x20, so that only the frame's own ends are 0x02 and 0x03.
     */
    public static byte[] decode234(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length);
        out.write(frame[0]);
        for (int i = 1; i < frame.length - 1; i++) {
            int b = frame[i] & 0xFF;
            if (b == ESC && i + 1 < frame.length - 1) {
                b = (frame[++i] & 0xFF) - 0x20;
            }
            out.write(b);
        }
        out.write(frame[frame.length - 1]);
        return out.toByteArray();
    }
}

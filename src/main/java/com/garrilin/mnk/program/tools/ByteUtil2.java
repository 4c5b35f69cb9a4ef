/*
 * Holds static byte and number helpers: mapping a baud rate to a code, reading 16-bit words,
 * turning bytes into an int and back, formatting version numbers and swapping byte pairs.
 */
package com.garrilin.mnk.program.tools;

import com.common.base.util.ByteArrayUtil;
import com.garrilin.mnk.program.Constants;

import java.util.Locale;

public class ByteUtil2 {

    public static int baudRateToCode(Constants.BaudRate baudRate) {
        switch (baudRate) {
            case B1152:
                return 4;
            case B576:
                return 3;
            case B384:
                return 2;
            case B192:
                return 1;
            case B96:
                return 0;
            default:
                // Any other baud rate gives -1.
                return -1;
        }
    }


     public static int readWord(byte[] listBytes, int index) {
        // An index that runs past the end gives 0: with 3 bytes, index 1 would need byte 3.
        if (index * 2 + 1 >= listBytes.length) {
            return 0;
        }
        return listBytes[index * 2] << 8 & 0x0000ff00 |
                listBytes[index * 2 + 1] & 0x000000ff;
    }

    public static int bytesToInt(byte[] bytes, boolean isBigEndian) {
        if (!isBigEndian) {
            // Reverses the caller's array in place before reading it big-endian.
            ByteArrayUtil.reverse(bytes);
        }
        int addr = 0;
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            // With more than four bytes the top bytes shift out of the int.
            addr = (addr << 8) + (bytes[i] & 0xff);
        }

        return addr;
    }

    public static String formatVersion(int program, int firmware, int loader) {
        // Each number is split into hundreds and remainder: program 123, firmware 5 and loader
        // 1001 give "V01.23-F00.05-L10.01".
        return String.format(Locale.getDefault(), "V%02d.%02d", program / 100,
                program % 100) +
                String.format(Locale.getDefault(), "-F%02d.%02d", firmware / 100,
                        firmware % 100) +
                String.format(Locale.getDefault(), "-L%02d.%02d", loader / 100,
                        loader % 100);
    }

    public static void swapBytePairs(byte[] bytes) {
        byte tmp;
        // When the length is odd the last byte stays where it is.
        for (int i = 0; i < bytes.length / 2; i++) {
            tmp = bytes[i * 2 + 1];
            bytes[i * 2 + 1] = bytes[i * 2];
            bytes[i * 2] = tmp;
        }
    }

    /**
     * Convert an int to bytes with length.
     * @param i source int
     * @param length byte array length
     * @param bigEndian true if return bigEndian-ed byte array
     * @return resulted byte array
     */
    public static byte[] intToBytes(int i, int length, boolean bigEndian) {
        byte[] bytes = new byte[length];

        for (int j = 0; j < length; j++) {
            if(bigEndian) {
                // bigEndian
                bytes[j] = (byte) (i >> (length - j - 1) * 8);
            } else {
                // lowEndian
                bytes[j] = (byte) (i >> j * 8);
            }
        }

        return bytes;
    }
}

/*
 * Stand-in for the maker's private helper module com.common.base.util, which no registry serves:
 * the byte-array helpers the firmware-programming code calls.
 */
package com.common.base.util;

public final class ByteArrayUtil {
    private ByteArrayUtil() {
    }

    /** Bytes from {@code from} (inclusive) to {@code to} (exclusive). */
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        byte[] out = new byte[Math.max(0, to - from)];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }

    /** Reverses the array in place. */
    public static void reverse(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}

/*
 * Byte helpers: copyBytes copies len bytes from data starting at start into the front of outdata,
 * and readBigEndianUint32 reads an unsigned 32-bit big-endian value.
 */
package com.garrilin.yt.activity.firmware;

public abstract class ByteUtils {
    public static void copyBytes(byte[] data, byte[] outdata, int start, int len) throws Exception {
        if (outdata.length < len) {
            throw new Exception("Target Array is not long enough!");
        } else {
            for (int i = 0; i < len; ++i) {
                outdata[i] = data[start];
                ++start;
            }

        }
    }

    public static long readBigEndianUint32(byte[] arr) throws Exception {
        byte[] data = new byte[arr.length];
        System.arraycopy(arr, 0, data, 0, arr.length);
        if (data.length < 4) {
            throw new Exception("Array is not long enough!");
        } else {
            // Reads the first four bytes, high byte first. The masks stop sign extension, and the
            // final mask keeps the value positive; for example, FF 00 00 00 gives 4278190080.
            return (long) ((255 & data[3]) | 65280 & data[2] << 8 | (255 & data[1]) << 16 | -16777216 & data[0] << 24) & 0xFFFFFFFFL;
        }
    }
}

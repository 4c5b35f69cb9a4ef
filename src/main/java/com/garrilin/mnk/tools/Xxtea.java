/*
 * Turns a byte array into 32-bit words, runs a block-mixing transform over them keyed by the first
 * four key words, and packs the words back into bytes. decrypt checks the lengths, toIntArray
 * converts the data (flag false) and the key (flag true), decipher changes the fresh word array in
 * place, and toByteArray writes each word out in a fixed byte order.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ArrayUtils;

/**
 * Xxtea
 */
public abstract class Xxtea {
    /**
     * Mixes the neighbouring words z and y with the running sum and one key word; the index (p &
     * 3) ^ e is always 0..3, so k needs at least four words.
     */
    private static int MX(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] toIntArray(byte[] in, boolean includeLength) {
        int ret_length = in.length / 4;
        int[] out = new int[ret_length];
        for (int i = 0; i < ret_length; i++) {
            // Word i takes bytes 4i..4i+3; any bytes past a multiple of four would be dropped,
            // which decrypt rules out.
            byte[] bytes = ArrayUtils.subArray(in, i * 4, 4 * i + 4);
            out[i] = ByteUtils.bytesToInt(bytes, includeLength);
        }
        return out;
    }

    private static byte[] toByteArray(int[] intArray) {
        int len = intArray.length;
        byte[] byteArray = new byte[len * 4];
        for (int i = 0; i < len; i++) {
            int intNum = intArray[i];
            // Example: 0x11223344 is written as 33 44 11 22, so the low half-word comes first.
            byteArray[i * 4 + 2] = (byte) (intNum >> 24);
            byteArray[i * 4 + 3] = (byte) (intNum >> 16);
            byteArray[i * 4] = (byte) (intNum >> 8);
            byteArray[i * 4 + 1] = (byte) (intNum);
        }
        return byteArray;
    }

    public static byte[] decrypt(byte[] bytes, byte[] keyBytes) {
        // Empty input or a length that is not a multiple of four comes back as the same array,
        // unchanged.
        if (bytes.length == 0 || bytes.length % 4 != 0)
            return bytes;
        if (keyBytes.length == 0 || keyBytes.length % 4 != 0)
            return bytes;
        int[] v = toIntArray(bytes, false);
        int[] k = toIntArray(keyBytes, true);
        int[] dec = decipher(v, k);
        return toByteArray(dec);
    }

    @SuppressWarnings("UnusedAssignment")
    private static int[] decipher(int[] v, int[] k) {
        int n = v.length;
        int z = v[n - 1], y = v[0], sum = 0, e;
        int DELTA = 0x61c88647;
        // Two words give 32 rounds and four give 19; a single word is returned unchanged just
        // below.
        int rounds = 52 / n + 6;
        if (n - 1 < 1) {
            return v;
        }
        while (0 < rounds--) {
            sum -= DELTA;
            e = (sum >>> 2) & 3;
            int p;
            for (p = 0; p < n - 1; p++) {
                y = v[p + 1];
                z = v[p] += MX(sum, y, z, p, e, k);
            }
            y = v[0];
            z = MX(sum, y, z, p, e, k) + v[n - 1];
            v[n - 1] = z;
        }
        return v;
    }
}

/*
 * Stand-in for the maker's private helper module com.common.base.util, which no registry serves:
 * hex conversions (upper-case hex, two characters per byte).
 */
package com.common.base.util;

public final class ConvertUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ConvertUtil() {
    }

    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}

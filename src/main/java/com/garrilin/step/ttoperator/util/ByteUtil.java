package com.garrilin.step.ttoperator.util;

public abstract class ByteUtil {

    /**
     * Two uppercase hex digits per byte; null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

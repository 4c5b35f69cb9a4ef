package com.garrilin.mnk.program.tools;

/**
 * CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001. Frames carry it low byte first.
 */
public final class CrcUtil {
    private CrcUtil() {
    }

    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}

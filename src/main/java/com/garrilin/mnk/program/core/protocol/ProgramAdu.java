/*
 * Builds and wraps request frames laid out as station byte, function code, payload and a CRC16
 * stored low byte first. Every builder finishes the raw bytes and then goes through from, which
 * splits them into station, function code and subData, the bytes between the code and the CRC.
 * optionsStation is shared static state that sets the station byte for read, write and multiWrite.
 */
package com.garrilin.mnk.program.core.protocol;

import com.common.base.util.ByteArrayUtil;
import com.common.base.util.ConvertUtil;
import com.common.base.util.EmptyUtil;
import com.garrilin.mnk.program.tools.CrcUtil;

public class ProgramAdu {
    public byte[] rawData;

    public int station;
    public int funcCode;

    public byte[] subData;

    /**
     * Only program takes its station as an argument; the other builders all use this value.
     */
    public static int optionsStation = 1;

    public static ProgramAdu read(int address, int qty) {
        // Reads use function code 3.
        return read(3, address, qty);
    }

    public static ProgramAdu write(int address, int value) {
        // Gives 8 bytes: station, code 6, address high and low, value high and low, and two bytes
        // kept for the CRC, which covers the first six.
        byte[] data = new byte[]{(byte) optionsStation, 6, (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value, 0, 0};
        int crc = CrcUtil.crc16(data, data.length - 2);
        data[data.length - 2] = (byte) crc;
        data[data.length - 1] = (byte) (crc >> 8);

        return from(data);
    }

    public static ProgramAdu read(int code, int address, int qty) {
        byte[] data = new byte[]{(byte) optionsStation, (byte) code, (byte) (address >> 8), (byte) address, (byte) (qty >> 8), (byte) qty, 0, 0};
        int crc = CrcUtil.crc16(data, data.length - 2);
        data[data.length - 2] = (byte) crc;
        data[data.length - 1] = (byte) (crc >> 8);

        return from(data);
    }

    public static ProgramAdu write(int address, int qty, byte[] value) {
        if (qty == 1) {
            // A single register takes its value big-endian from the first two bytes, so {0x12,
            // 0x34} gives 0x1234; a single byte is used on its own, and null or empty gives 0.
            return write(address, EmptyUtil.isEmpty(value) ? 0 :
                    (value.length >= 2) ? (value[0] & 0xff) << 8 | value[1] & 0xff : value[0] & 0xff);
        } else {
            return multiWrite(address, qty, value);
        }
    }

    public static byte[] assembleCRC(byte[] hr) {
        int crc = CrcUtil.crc16(hr, hr.length);
        byte[] crcBytes = {(byte) crc, (byte) (crc >> 8)};
        return ByteArrayUtil.concat(hr, crcBytes);
    }

    /**
     * Swaps the order of the last two bytes and leaves the rest unchanged.
     */
    public static byte[] bigEndianCrcToLowEndian(byte[] data) {
        byte[] payload = ByteArrayUtil.copyOfRange(data, 0, data.length - 2);
        byte[] crc = ByteArrayUtil.copyOfRange(data, data.length - 2, data.length);
        ByteArrayUtil.reverse(crc);
        return ByteArrayUtil.concat(payload, crc);
    }

    public static ProgramAdu from(byte[] data) {
        ProgramAdu programAdu = new ProgramAdu();
        programAdu.station = data[0] & 0xff;
        programAdu.funcCode = data[1] & 0xff;
        // Drops the station and code bytes at the front and the two CRC bytes at the end.
        programAdu.subData = ByteArrayUtil.copyOfRange(data, 2, data.length - 2);
        programAdu.rawData = data;
        return programAdu;
    }

    public static ProgramAdu multiWrite(int address, int qty, byte[] values) {
        // The byte count is qty * 2 cast to a byte, so 3 registers give 6.
        byte[] data = new byte[]{(byte) optionsStation, 16, (byte) (address >> 8), (byte) address, (byte) (qty >> 8), (byte) qty, (byte) (qty * 2)};

        data = ByteArrayUtil.concat(data, values);
        data = ByteArrayUtil.concat(data, new byte[2]);

        int crc = CrcUtil.crc16(data, data.length - 2);
        data[data.length - 2] = (byte) crc;
        data[data.length - 1] = (byte) (crc >> 8);
        return from(data);
    }

    public static ProgramAdu program(int station, int funcCode, byte[] subData) {
        byte[] data = ByteArrayUtil.concat(new byte[]{(byte) station, (byte) funcCode}, subData);
        int crc = CrcUtil.crc16(data, data.length);
        return from(ByteArrayUtil.concat(data, new byte[]{(byte) crc, (byte) (crc >> 8)}));
    }

    public byte[] pack() {
        // Returns rawData itself, so changes made through the result show up in this object.
        return rawData;
    }

    public String toString() {
        return ConvertUtil.bytesToHexString(rawData);
    }

}

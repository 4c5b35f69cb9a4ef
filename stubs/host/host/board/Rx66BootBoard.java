/*
 * Host stand-in: the RX66 chip (U40 "INVSG" inverter board) in boot mode behind the YTBT serial
 * adapter, speaking the RX boot framing that app.burn.BurnController sends: after the bit-rate
 * match (00 -> 00) and 55 -> C1, command frames 01 LL LL CMD DATA SUM 03 are acknowledged with
 * 81 00 01 CMD SUM 03, a data request 81 00 01 CMD SUM 03 gets the command's data frame
 * 81 LL LL CMD DATA SUM 03 (signature 38, frequencies 32, area information 3A, status 4F, the sum
 * of the code or data area 4D), and a write (13 with the range, then the 512 bytes) is kept.
 * A frame whose sum is wrong gets the error frame 81 00 02 (CMD + 80) C1 SUM 03.
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Rx66BootBoard implements Board {
    /** Code flash (1 MB) and data flash (32 KB). */
    public static final long CODE_START = 0xFFF00000L;
    public static final long DATA_START = 0x00100000L;
    public static final long DATA_END = 0x00108000L;

    /** A flash cell that stays FF whatever is written there (-1: none). */
    public volatile long stuckCell = -1;
    /** The bit rates selected by 34 frames, in order. */
    public final List<Long> bitRates = new ArrayList<>();

    private final TreeMap<Long, Byte> flash = new TreeMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean synced;
    private int lastCommand;
    private byte[] lastData = new byte[0];

    public synchronized String get(long addr, int n) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            Byte b = flash.get(addr + i);
            hex.append(String.format("%02X", b == null ? 0xFF : b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        if (!synced) {
            boolean zeros = data.length > 0;
            for (byte b : data) {
                zeros &= b == 0;
            }
            if (zeros) {
                reply.send(new byte[]{0x00});
            } else if (data.length == 1 && data[0] == 0x55) {
                reply.send(new byte[]{(byte) 0xC1});
                synced = true;
            }
            return;
        }
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int at = 0;
        while (buf.length - at >= 3) {
            int len = 3 + (((buf[at + 1] & 0xFF) << 8) | (buf[at + 2] & 0xFF)) + 2;
            if (buf.length - at < len) {
                break;
            }
            byte[] frame = new byte[len];
            System.arraycopy(buf, at, frame, 0, len);
            at += len;
            reply.send(answer(frame));
        }
        pending.reset();
        pending.write(buf, at, buf.length - at);
    }

    private byte[] answer(byte[] f) {
        int cmd = f[3] & 0xFF;
        byte[] body = new byte[f.length - 6];
        System.arraycopy(f, 4, body, 0, body.length);
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) {
            sum += f[i];
        }
        if ((sum & 0xFF) != 0 || f[f.length - 1] != 0x03) {
            return frame(cmd | 0x80, new byte[]{(byte) 0xC1});
        }
        if ((f[0] & 0xFF) == 0x01) {
            lastCommand = cmd;
            lastData = body;
            if (cmd == 0x34) {
                bitRates.add(value(body, 0, 4));
            }
            return frame(cmd, new byte[0]);
        }
        if (cmd == 0x13 && lastCommand == 0x13 && body.length > 0) {
            long start = value(lastData, 0, 4);
            for (int i = 0; i < body.length; i++) {
                flash.put(start + i, start + i == stuckCell ? (byte) 0xFF : body[i]);
            }
            return frame(cmd, new byte[0]);
        }
        return frame(cmd, dataFor(cmd));
    }

    /** What a data request for the last command gets. */
    private byte[] dataFor(int cmd) {
        switch (cmd) {
            case 0x38:
                return String.format("%-24s", "RX66T").getBytes();
            case 0x32:
                return lastData;
            case 0x3A:
                return new byte[58];
            case 0x4F:
                return new byte[13];
            case 0x4D:
                boolean data = lastData.length > 0 && lastData[0] == 0x20;
                long sum = data ? sum(DATA_START, DATA_END) : sum(CODE_START, 0x100000000L);
                return new byte[]{(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum};
            default:
                return new byte[0];
        }
    }

    /** Sum of the bytes in [from, to), FF where nothing is written. */
    private long sum(long from, long to) {
        long sum = 0;
        long written = 0;
        for (Byte b : flash.subMap(from, true, to, false).values()) {
            sum += b & 0xFF;
            written++;
        }
        return sum + (to - from - written) * 0xFF;
    }

    /** 81 LL LL CMD DATA SUM 03 */
    private static byte[] frame(int cmd, byte[] data) {
        int len = 1 + data.length;
        byte[] out = new byte[data.length + 6];
        out[0] = (byte) 0x81;
        out[1] = (byte) (len >> 8);
        out[2] = (byte) len;
        out[3] = (byte) cmd;
        System.arraycopy(data, 0, out, 4, data.length);
        int sum = 0;
        for (int i = 1; i < out.length - 2; i++) {
            sum += out[i];
        }
        out[out.length - 2] = (byte) -sum;
        out[out.length - 1] = 0x03;
        return out;
    }

    private static long value(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n && at + i < b.length; i++) {
            v = (v << 8) | (b[at + i] & 0xFF);
        }
        return v;
    }
}

/*
 * Host stand-in: the Y15 controller board (H8/RX boards, or a GD32 board) behind the YTBT serial
 * adapter. It answers the request frames app.comm.DeviceCommand builds, in the reply shapes
 * app.comm.Y15Serial parses, from a register map the tests set: a read returns what is stored
 * (0x00 where nothing is), a write stores, a request with a bad CRC gets the error frame
 * 01 C5 03 (01 C6 03 for a write). CRC-16/Modbus, low byte first.
 * The inverter (U40/INV) parameters are reached through the board's mailbox as app.comm.HexUtils
 * uses it: "8000"+code written to 0x4073A0 puts code+value at 0x407390, "8001"+code+value stores
 * the value first. A test may act as the board's program on the commands the screens write
 * (onWrite) and sees what was written where (writesTo).
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Y15Board implements Board {
    public static final int PCB_H8 = 0x10;
    public static final int PCB_GD32 = 0x20;

    /** Reported by the board-info service (0x48 code 2). */
    public volatile int pcbType = PCB_H8;
    /** Reported with it; from 2 on, read and write replies echo the whole address. */
    public volatile int protocolVersion = 1;
    /** Sends every reply with a wrong CRC. */
    public volatile boolean corruptReplies;
    /** The requests received (hex), in order. */
    public final List<String> requests = new ArrayList<>();

    /** Inverter parameters by 4-hex-digit code (value 4 hex digits). */
    public final Map<String, String> invParams = new HashMap<>();
    /** Called after each write of the app, with its address and data (hex). */
    public volatile BiConsumer<Long, String> onWrite;

    private static final long INV_COMMAND = 0x4073A0L;
    private static final long INV_STATUS = 0x407390L;
    private final List<Long> writeAddrs = new ArrayList<>();
    private final List<String> writeData = new ArrayList<>();
    private final Map<Long, Byte> memory = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Stores the hex bytes from addr on. */
    public synchronized Y15Board set(long addr, String hex) {
        for (int i = 0; i < hex.length() / 2; i++) {
            memory.put(addr + i, (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        return this;
    }

    /** Stores the text's bytes (ASCII) from addr on. */
    public Y15Board setText(long addr, String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return set(addr, hex.toString());
    }

    /** The data (hex) the app wrote at addr, in order. */
    public synchronized List<String> writesTo(long addr) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < writeData.size(); i++) {
            if (writeAddrs.get(i) == addr) {
                list.add(writeData.get(i));
            }
        }
        return list;
    }

    /** Whether the app has asked the board anything at addr (read, write or service). */
    public synchronized boolean asked(long addr) {
        String at = String.format("%08X", addr);
        for (String r : requests) {
            if (r.startsWith(at, 8)) {
                return true;
            }
        }
        return false;
    }

    /** The n stored bytes from addr on, as hex. */
    public synchronized String get(long addr, int n) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            hex.append(String.format("%02X", read(addr + i) & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (start < buf.length) {
            if (buf[start] != 0x01) {
                start++;
                continue;
            }
            int len = frameLength(buf, start);
            if (len < 0) {
                start++;
                continue;
            }
            if (buf.length - start < len) {
                break;
            }
            byte[] frame = new byte[len];
            System.arraycopy(buf, start, frame, 0, len);
            start += len;
            reply.send(answer(frame));
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
    }

    /** -1: not a request; 0: length not known yet. */
    private static int frameLength(byte[] buf, int at) {
        if (buf.length - at < 2) {
            return 0;
        }
        switch (buf[at + 1]) {
            case 0x45:
                return 12;
            case 0x48:
                return 20;
            case 0x46:
                return buf.length - at < 10 ? 0 : 12 + (buf[at + 9] & 0xFF);
            default:
                return -1;
        }
    }

    private byte[] answer(byte[] f) {
        StringBuilder hex = new StringBuilder();
        for (byte b : f) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        requests.add(hex.toString());
        int fn = f[1] & 0xFF;
        int crc = crc16(f, f.length - 2);
        if ((f[f.length - 2] & 0xFF) != (crc & 0xFF) || (f[f.length - 1] & 0xFF) != (crc >> 8)) {
            return seal(new byte[]{0x01, (byte) (fn == 0x46 ? 0xC6 : 0xC5), 0x03});
        }
        long addr = ((f[4] & 0xFFL) << 24) | ((f[5] & 0xFFL) << 16) | ((f[6] & 0xFFL) << 8) | (f[7] & 0xFFL);
        int n = f[9] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(fn);
        if (fn == 0x48) {
            out.write(n);
            switch (f[3]) {
                case 0x02: // board info
                    out.write(pcbType);
                    out.write(protocolVersion);
                    break;
                case 0x00: // parameter area read
                    for (int i = 0; i < n; i++) {
                        out.write(read(addr + i));
                    }
                    break;
                default: // handshake, write enable: accepted
                    out.write(0x00);
            }
            return seal(out.toByteArray());
        }
        if (protocolVersion >= 2) {
            out.write(f, 4, 4);
        } else {
            out.write(fn == 0x46 ? 0x00 : n);
            if (fn == 0x46) {
                out.write(f, 5, 3);
            }
        }
        if (fn == 0x45) {
            if (protocolVersion >= 2) {
                out.write(n);
            }
            for (int i = 0; i < n; i++) {
                out.write(read(addr + i));
            }
        } else {
            for (int i = 0; i < n; i++) {
                memory.put(addr + i, f[10 + i]);
            }
            written(addr, hex.substring(20, 20 + 2 * n));
        }
        return seal(out.toByteArray());
    }

    private void written(long addr, String data) {
        writeAddrs.add(addr);
        writeData.add(data);
        if (addr == INV_COMMAND && data.length() >= 8) {
            String code = data.substring(4, 8);
            if (data.startsWith("8001") && data.length() >= 12) {
                invParams.put(code, data.substring(8, 12));
            }
            String value = invParams.get(code);
            set(INV_STATUS, code + (value == null ? "0000" : value));
        }
        BiConsumer<Long, String> board = onWrite;
        if (board != null) {
            board.accept(addr, data);
        }
    }

    private byte read(long addr) {
        Byte b = memory.get(addr);
        return b == null ? 0 : b;
    }

    private byte[] seal(byte[] body) {
        int crc = crc16(body, body.length) ^ (corruptReplies ? 0x5A5A : 0);
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 0, body.length);
        frame[body.length] = (byte) crc;
        frame[body.length + 1] = (byte) (crc >> 8);
        return frame;
    }

    static int crc16(byte[] buffer, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= buffer[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}

/*
 * Host stand-in: the ENT controller board behind the YTBT serial adapter, answering the frames
 * com.garrilin.smart.rw.protocol.EntFrame builds (01 CMD AH AL LH LL [data] XOR) from a map of
 * 16-bit addresses: a read (01) returns the stored bytes (0x00 where nothing is) after the echoed
 * header, a write (02) stores and echoes the header; a frame with a bad XOR gets 81 04.
 * Later issues grow it.
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class EntBoard implements Board {
    /** Sends every reply with a wrong XOR. */
    public volatile boolean corruptReplies;

    private final Map<Integer, Byte> memory = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public synchronized EntBoard set(int addr, String hex) {
        for (int i = 0; i < hex.length() / 2; i++) {
            memory.put(addr + i, (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        return this;
    }

    public synchronized String get(int addr, int n) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            Byte b = memory.get(addr + i);
            hex.append(String.format("%02X", b == null ? 0 : b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (buf.length - start >= 7) {
            if (buf[start] != 0x01 || (buf[start + 1] != 0x01 && buf[start + 1] != 0x02)) {
                start++;
                continue;
            }
            int n = ((buf[start + 4] & 0xFF) << 8) | (buf[start + 5] & 0xFF);
            int len = buf[start + 1] == 0x02 ? 7 + n : 7;
            if (buf.length - start < len) {
                break;
            }
            reply.send(answer(buf, start, len, n));
            start += len;
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
    }

    private byte[] answer(byte[] f, int at, int len, int n) {
        if (xor(f, at, len - 1) != f[at + len - 1]) {
            return seal(new byte[]{(byte) 0x81, 0x04, 0});
        }
        int addr = ((f[at + 2] & 0xFF) << 8) | (f[at + 3] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(f, at, 6);
        for (int i = 0; i < n; i++) {
            if (f[at + 1] == 0x01) {
                Byte b = memory.get(addr + i);
                out.write(b == null ? 0 : b);
            } else {
                memory.put(addr + i, f[at + 6 + i]);
            }
        }
        out.write(0);
        return seal(out.toByteArray());
    }

    /** Puts the XOR of the bytes before it into the last byte. */
    private byte[] seal(byte[] frame) {
        frame[frame.length - 1] = (byte) (xor(frame, 0, frame.length - 1) ^ (corruptReplies ? 0x55 : 0));
        return frame;
    }

    private static byte xor(byte[] b, int at, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[at + i];
        }
        return x;
    }
}

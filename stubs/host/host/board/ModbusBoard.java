/*
 * Host stand-in: the Modbus RTU side shared by the DR door controller and the ES/EP board behind
 * the YTBT serial adapter (slave FF, CRC-16/Modbus low byte first). Function 03 reads N 16-bit
 * registers (reply FF 03 2N data CRC, 0000 where nothing is stored), function 06 writes one
 * (reply: the 8-byte echo); a read whose count the board cannot take gets FF 83 02, another
 * function FF 8x 01, and a frame with a bad CRC gets no answer, as on a Modbus line. A write to
 * the command register 2000 is passed to command().
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ModbusBoard implements Board {
    /** The values written to the command register 2000, in order. */
    public final List<Integer> commands = new ArrayList<>();

    private final Map<Integer, Integer> registers = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public synchronized ModbusBoard set(int addr, int value) {
        registers.put(addr, value & 0xFFFF);
        return this;
    }

    /** Stores the text (ASCII) two characters a register, high byte first, from addr on. */
    public synchronized ModbusBoard setText(int addr, String text) {
        for (int i = 0; i < text.length(); i += 2) {
            int lo = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            set(addr + i / 2, (text.charAt(i) << 8) | lo);
        }
        return this;
    }

    public synchronized int get(int addr) {
        Integer v = registers.get(addr);
        return v == null ? 0 : v;
    }

    /** The number of registers a read asks for, from the count field it sent; -1 = refused. */
    protected int count(int addr, int field) {
        return field;
    }

    /** A value written to register 2000. */
    protected abstract void command(int value);

    /** Called before each read is answered. */
    protected void onRead(int addr, int n) {
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int start = 0;
        while (buf.length - start >= 8) {
            if ((buf[start] & 0xFF) != 0xFF) {
                start++;
                continue;
            }
            byte[] frame = new byte[8];
            System.arraycopy(buf, start, frame, 0, 8);
            start += 8;
            int crc = crc16(frame, 6);
            if ((frame[6] & 0xFF) == (crc & 0xFF) && (frame[7] & 0xFF) == (crc >> 8)) {
                reply.send(answer(frame));
            }
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
    }

    private byte[] answer(byte[] f) {
        int fn = f[1] & 0xFF;
        int addr = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        int field = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
        if (fn == 0x06) {
            set(addr, field);
            if (addr == 0x2000) {
                commands.add(field);
                command(field);
            }
            return f.clone();
        }
        if (fn != 0x03) {
            return seal(new byte[]{(byte) 0xFF, (byte) (0x80 | fn), 0x01, 0, 0});
        }
        int n = count(addr, field);
        if (n < 1 || n > 0x7D) {
            return seal(new byte[]{(byte) 0xFF, (byte) 0x83, 0x02, 0, 0});
        }
        onRead(addr, n);
        byte[] out = new byte[5 + 2 * n];
        out[0] = (byte) 0xFF;
        out[1] = 0x03;
        out[2] = (byte) (2 * n);
        for (int i = 0; i < n; i++) {
            int v = get(addr + i);
            out[3 + 2 * i] = (byte) (v >> 8);
            out[4 + 2 * i] = (byte) v;
        }
        return seal(out);
    }

    /** Puts the CRC of the bytes before it into the last two bytes, low byte first. */
    private static byte[] seal(byte[] frame) {
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}

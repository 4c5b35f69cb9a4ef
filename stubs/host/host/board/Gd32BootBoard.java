/*
 * Host stand-in: a GD32 chip in its STM32-style serial boot loader behind the YTBT serial adapter,
 * for app.burn.Gd32Programmer (GD32F303, the safety boards) and app.burn.FlashBurner (GD32F407, the
 * U8 MPU board). It answers 7F with ACK 79, and the commands sent as a byte and its complement:
 * get (00 FF), chip id (06 F9), read memory (11 EE, address + XOR, N-1 + complement: 79 and N
 * bytes), write memory (31 CE, address + XOR, N-1 + N bytes + XOR), erase (F303: 43 BC, FF 00;
 * F407: 44 BB, FF FF 00: the whole flash) and readout unprotect (92 6D). The bytes may come one per
 * write. What is written is kept; a bad complement or XOR gets NACK 1F.
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

public class Gd32BootBoard implements Board {

    public enum Chip { F303, F407 }

    private enum State { IDLE, READ_ADDR, READ_LEN, WRITE_ADDR, WRITE_DATA, ERASE }

    private static final int ACK = 0x79;
    private static final int NACK = 0x1F;
    private static final long FLASH_START = 0x08000000L;
    private static final long FLASH_END = 0x08300000L;

    public final Chip chip;
    /** A flash cell that stays FF whatever is written there (-1: none). */
    public volatile long stuckCell = -1;

    private final TreeMap<Long, Byte> memory = new TreeMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private State state = State.IDLE;
    private long address;

    public Gd32BootBoard(Chip chip) {
        this.chip = chip;
    }

    /** Stores the hex bytes from addr on (what the chip held before). */
    public synchronized Gd32BootBoard set(long addr, String hex) {
        for (int i = 0; i < hex.length() / 2; i++) {
            memory.put(addr + i, (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        return this;
    }

    /** The n bytes from addr on, as hex (FF where nothing is written). */
    public synchronized String get(long addr, int n) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            hex.append(String.format("%02X", read(addr + i)));
        }
        return hex.toString();
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int at = 0;
        int used;
        while (at < buf.length && (used = step(buf, at, reply)) > 0) {
            at += used;
        }
        pending.reset();
        pending.write(buf, at, buf.length - at);
    }

    /** Handles what starts at buf[at]; returns the bytes used, 0 while more are needed. */
    private int step(byte[] buf, int at, Reply reply) {
        int avail = buf.length - at;
        int b0 = buf[at] & 0xFF;
        switch (state) {
            case IDLE:
                if (b0 == 0x7F) {
                    send(reply, ACK);
                    return 1;
                }
                if (avail < 2) {
                    return 0;
                }
                command(b0, buf[at + 1] & 0xFF, reply);
                return 2;
            case READ_ADDR:
            case WRITE_ADDR:
                if (avail < 5) {
                    return 0;
                }
                if (xor(buf, at, 4) != (buf[at + 4] & 0xFF)) {
                    return fail(reply, 5);
                }
                address = ((long) b0 << 24) | ((buf[at + 1] & 0xFFL) << 16) | ((buf[at + 2] & 0xFFL) << 8) | (buf[at + 3] & 0xFFL);
                state = state == State.READ_ADDR ? State.READ_LEN : State.WRITE_DATA;
                send(reply, ACK);
                return 5;
            case READ_LEN:
                if (avail < 2) {
                    return 0;
                }
                if ((b0 ^ (buf[at + 1] & 0xFF)) != 0xFF) {
                    return fail(reply, 2);
                }
                byte[] out = new byte[b0 + 2];
                out[0] = (byte) ACK;
                for (int i = 0; i <= b0; i++) {
                    out[1 + i] = (byte) read(address + i);
                }
                reply.send(out);
                state = State.IDLE;
                return 2;
            case WRITE_DATA:
                if (avail < b0 + 3) {
                    return 0;
                }
                if (xor(buf, at, b0 + 2) != (buf[at + b0 + 2] & 0xFF)) {
                    return fail(reply, b0 + 3);
                }
                for (int i = 0; i <= b0; i++) {
                    memory.put(address + i, address + i == stuckCell ? (byte) 0xFF : buf[at + 1 + i]);
                }
                state = State.IDLE;
                send(reply, ACK);
                return b0 + 3;
            default: // ERASE: the whole flash only (F303 FF 00, F407 FF FF 00)
                int n = chip == Chip.F303 ? 2 : 3;
                if (avail < n) {
                    return 0;
                }
                boolean mass = b0 == 0xFF && (buf[at + n - 1] & 0xFF) == 0x00 && (n == 2 || (buf[at + 1] & 0xFF) == 0xFF);
                if (!mass) {
                    return fail(reply, n);
                }
                memory.subMap(FLASH_START, FLASH_END).clear();
                state = State.IDLE;
                send(reply, ACK);
                return n;
        }
    }

    private void command(int cmd, int complement, Reply reply) {
        if ((cmd ^ complement) != 0xFF) {
            send(reply, NACK);
            return;
        }
        switch (cmd) {
            case 0x00: // get: version and the commands known
                if (chip == Chip.F303) {
                    send(reply, ACK, 0x0B, 0x22, 0x00, 0x01, 0x06, 0x11, 0x21, 0x31, 0x43, 0x63, 0x73, 0x82, 0x92, ACK);
                } else {
                    send(reply, ACK, 0x0C, 0x22, 0x00, 0x01, 0x06, 0x11, 0x21, 0x22, 0x31, 0x44, 0x63, 0x73, 0x82, 0x92, ACK);
                }
                break;
            case 0x06: // chip id
                if (chip == Chip.F303) {
                    send(reply, ACK, 0x04, 0x33, 0x43, 0x42, 0x46, ACK);
                } else {
                    send(reply, ACK, 0x08, 0x30, 0x5A, 0x47, 0x4E, 0xFE, 0xFF, 0xFF, 0x53, ACK);
                }
                break;
            case 0x11:
                state = State.READ_ADDR;
                send(reply, ACK);
                break;
            case 0x31:
                state = State.WRITE_ADDR;
                send(reply, ACK);
                break;
            case 0x43:
            case 0x44:
                if ((cmd == 0x43) != (chip == Chip.F303)) {
                    send(reply, NACK);
                    break;
                }
                state = State.ERASE;
                send(reply, ACK);
                break;
            case 0x92:
                send(reply, ACK, ACK);
                break;
            default:
                send(reply, NACK);
        }
    }

    private int fail(Reply reply, int used) {
        state = State.IDLE;
        send(reply, NACK);
        return used;
    }

    private int read(long addr) {
        Byte b = memory.get(addr);
        return b == null ? 0xFF : b & 0xFF;
    }

    private static int xor(byte[] buf, int at, int n) {
        int x = 0;
        for (int i = 0; i < n; i++) {
            x ^= buf[at + i] & 0xFF;
        }
        return x;
    }

    private static void send(Reply reply, int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) bytes[i];
        }
        reply.send(out);
    }
}

/*
 * Host stand-in: a Renesas chip in boot mode behind the YTBT serial adapter, for the burn screens
 * that speak the Renesas boot-mode protocol: the H8S/2633 of BurnH8Activity and of BurnMPUActivity's
 * AA path (micro kernel echoed in, main and write kernels loaded), the SH7132 of BurnSH7132Activity
 * and the RX "MPUB2" chip of BurnMPUActivity's E6 path. It answers the bit-rate match (00 -> 00),
 * 55 (AA or E6), the inquiries (20 21 25 26 27 29 2B), the selections (10 11 3F 06 40 60), status
 * (4F), erasure (48, 58 per block), programming (43 42, 50 frames of the programming unit, ended by
 * 50 FFFFFFFF), memory read (52) and the user-area sum (4B), as app.burn.BurnProtocol and
 * FdtSerialChannel send and parse them, and keeps what is written. A frame whose sum is not 0 gets
 * the error reply (cmd + 80, 11); a 50 frame D0 11. The kernels are the placeholders of
 * HandShake_Send: they are accepted by length and sum.
 */
package host.board;

import host.bluetooth.Board;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class RenesasBootBoard implements Board {

    public enum Chip { H8S2633, SH7132, RX_MPUB2 }

    private enum State { SYNC, KERNEL_LENGTH, MICRO_KERNEL, MAIN_KERNEL, WRITE_KERNEL, COMMAND }

    public final Chip chip;
    /** RX: the ID code protection is set (40 answers 16 until 60 brings this code). */
    public volatile String idCode;
    /** Flips a bit in every 50 frame on its way in, as a noisy line would. */
    public volatile boolean noisyLine;
    /** A flash cell that stays FF whatever is written there (-1: none). */
    public volatile long stuckCell = -1;
    /** The bit rates selected by 3F frames, in order. */
    public final List<Integer> bitRates = new ArrayList<>();

    private final TreeMap<Long, Byte> flash = new TreeMap<>();
    private final List<long[]> blocks = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private State state = State.SYNC;
    private int kernelLength;
    private int kernelReceived;
    private boolean writeKernelLoaded;

    public RenesasBootBoard(Chip chip) {
        this.chip = chip;
        if (chip == Chip.RX_MPUB2) {
            // erasure blocks, numbered from the top of the user area: 8 x 4 KB, 32 KB, 31 x 64 KB,
            // then the data area in 2 KB blocks
            for (long top = 0x100000000L, i = 0; i < 8; i++, top -= 0x1000) {
                blocks.add(new long[]{top - 0x1000, top - 1});
            }
            blocks.add(new long[]{0xFFFF0000L, 0xFFFF7FFFL});
            for (long start = 0xFFFE0000L; start >= USER_START; start -= 0x10000) {
                blocks.add(new long[]{start, start + 0xFFFF});
            }
            for (long start = DATA_START; start < DATA_END; start += 0x800) {
                blocks.add(new long[]{start, start + 0x7FF});
            }
        }
    }

    /** RX user area (2 MB) and data area (32 KB). */
    public static final long USER_START = 0xFFE00000L;
    public static final long DATA_START = 0x00100000L;
    public static final long DATA_END = 0x00108000L;

    /** Stores the hex bytes from addr on (what the chip held before). */
    public synchronized RenesasBootBoard set(long addr, String hex) {
        for (int i = 0; i < hex.length() / 2; i++) {
            flash.put(addr + i, (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        return this;
    }

    /** The n bytes from addr on, as hex (FF where nothing is written). */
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
        if (data.length == 0) {
            return;
        }
        switch (state) {
            case SYNC:
                sync(data, reply);
                return;
            case KERNEL_LENGTH:
                // the two length bytes come one by one and are echoed
                reply.send(data);
                kernelLength = (kernelLength << 8) | (data[0] & 0xFF);
                if (++kernelReceived == 2) {
                    kernelReceived = 0;
                    state = State.MICRO_KERNEL;
                }
                return;
            case MICRO_KERNEL:
                kernelReceived += data.length;
                if (kernelReceived < kernelLength) {
                    reply.send(data);
                } else {
                    reply.send(concat(data, new byte[]{(byte) 0xAA}));
                    state = State.COMMAND;
                }
                return;
            default:
                break;
        }
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int at = 0;
        while (at < buf.length) {
            int len = frameLength(buf, at);
            if (len < 0 || buf.length - at < len) {
                break;
            }
            byte[] frame = new byte[len];
            System.arraycopy(buf, at, frame, 0, len);
            at += len;
            byte[] answer = answer(frame);
            if (answer != null) {
                reply.send(answer);
            }
        }
        pending.reset();
        pending.write(buf, at, buf.length - at);
    }

    private void sync(byte[] data, Reply reply) {
        boolean zeros = true;
        for (byte b : data) {
            zeros &= b == 0;
        }
        if (zeros) {
            reply.send(new byte[]{0x00});
        } else if (data.length == 1 && data[0] == 0x55) {
            if (chip == Chip.H8S2633) {
                reply.send(new byte[]{(byte) 0xAA});
                state = State.KERNEL_LENGTH;
            } else {
                reply.send(new byte[]{(byte) 0xE6});
                state = State.COMMAND;
            }
        }
    }

    /** Bytes of the frame that starts at buf[at], or -1 while they are not yet known. */
    private int frameLength(byte[] buf, int at) {
        int avail = buf.length - at;
        if (state == State.MAIN_KERNEL || state == State.WRITE_KERNEL) {
            return avail < 2 ? -1 : 2 + (((buf[at] & 0xFF) << 8) | (buf[at + 1] & 0xFF)) + 1;
        }
        switch (buf[at]) {
            case 0x10: case 0x11: case 0x3F: case 0x52: case 0x58: case 0x60:
                return avail < 2 ? -1 : 2 + (buf[at + 1] & 0xFF) + 1;
            case 0x50:
                if (avail < 5) {
                    return -1;
                }
                return addr(buf, at + 1) == 0xFFFFFFFFL ? 6 : 5 + programmingUnit() + 1;
            default:
                return 1;
        }
    }

    private byte[] answer(byte[] f) {
        if (state == State.MAIN_KERNEL || state == State.WRITE_KERNEL) {
            if (sum(f) != 0) {
                return new byte[]{(byte) 0xC0, 0x11};
            }
            writeKernelLoaded |= state == State.WRITE_KERNEL;
            state = State.COMMAND;
            return ack();
        }
        int cmd = f[0] & 0xFF;
        if (f.length > 1 && cmd != 0x50 && sum(f) != 0) {
            return new byte[]{(byte) (cmd + 0x80), 0x11};
        }
        switch (cmd) {
            case 0x06: case 0x11: case 0x42: case 0x48:
                return ack();
            case 0x10:
                return deviceCode().equals(hex(f, 2, 4)) ? ack() : new byte[]{(byte) 0x90, 0x21};
            case 0x20:
                return deviceList();
            case 0x21:
                return seal(0x31, 0x02, 0x01, 0x00);
            case 0x25:
                return area(0x35, USER_START, 0xFFFFFFFFL);
            case 0x2B:
                return area(0x3B, DATA_START, DATA_END - 1);
            case 0x26:
                return blockList();
            case 0x27:
                return seal(0x37, 0x02, programmingUnit() >> 8, programmingUnit() & 0xFF);
            case 0x29:
                return seal(0x39, 0x01, 0x00);
            case 0x3F:
                bitRates.add(((f[2] & 0xFF) << 8 | (f[3] & 0xFF)) * 100);
                return ack();
            case 0x40:
                if (chip == Chip.H8S2633) {
                    state = State.MAIN_KERNEL;
                }
                if (chip != Chip.RX_MPUB2) {
                    return ack();
                }
                return new byte[]{(byte) (idCode == null ? 0x26 : 0x16)};
            case 0x43:
                if (chip == Chip.H8S2633 && !writeKernelLoaded) {
                    state = State.WRITE_KERNEL;
                }
                return ack();
            case 0x4B:
                return userSum();
            case 0x4F:
                return seal(0x5F, 0x02, chip == Chip.H8S2633 ? 0x03 : 0x3F, 0x00);
            case 0x50:
                return write(f);
            case 0x52:
                return read(addr(f, 3), (int) addr(f, 7));
            case 0x58:
                return erase(f[2] & 0xFF);
            case 0x60:
                if (idCode != null && idCode.equalsIgnoreCase(hex(f, 2, 16))) {
                    idCode = null;
                    return new byte[]{0x26};
                }
                return new byte[]{0x16};
            default:
                return new byte[]{(byte) 0x80};
        }
    }

    private byte[] write(byte[] f) {
        if (noisyLine && f.length > 6) {
            f[5] ^= 0x01;
        }
        if (sum(f) != 0) {
            return new byte[]{(byte) 0xD0, 0x11};
        }
        long addr = addr(f, 1);
        for (int i = 5; i < f.length - 1 && addr != 0xFFFFFFFFL; i++) {
            long a = addr + i - 5;
            flash.put(a, a == stuckCell ? (byte) 0xFF : f[i]);
        }
        return ack();
    }

    private byte[] erase(int block) {
        if (block == 0xFF) {
            return ack();
        }
        if (block >= blocks.size()) {
            return new byte[]{(byte) 0xD8, 0x29};
        }
        long[] b = blocks.get(block);
        flash.subMap(b[0], true, b[1], true).clear();
        return ack();
    }

    private byte[] read(long addr, int size) {
        int[] out = new int[5 + size];
        out[0] = 0x52;
        for (int i = 0; i < 4; i++) {
            out[1 + i] = (size >> (24 - 8 * i)) & 0xFF;
        }
        for (int i = 0; i < size; i++) {
            Byte b = flash.get(addr + i);
            out[5 + i] = b == null ? 0xFF : b & 0xFF;
        }
        return seal(out);
    }

    private byte[] userSum() {
        long sum = 0;
        long written = 0;
        for (Byte b : flash.subMap(USER_START, true, 0xFFFFFFFFL, true).values()) {
            sum += b & 0xFF;
            written++;
        }
        sum += (0x100000000L - USER_START - written) * 0xFF;
        return seal(0x5B, 0x04, (int) (sum >> 24) & 0xFF, (int) (sum >> 16) & 0xFF, (int) (sum >> 8) & 0xFF, (int) sum & 0xFF);
    }

    private byte[] deviceList() {
        // two devices; each record: a count byte, the 4-byte code and the product name (31 bytes)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(0);
        out.write(2);
        for (String code : new String[]{"52583631", deviceCode()}) {
            out.write(31);
            for (int i = 0; i < 4; i++) {
                out.write(Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16));
            }
            String name = String.format("%-27s", "MPUB2 " + code);
            out.write(name.getBytes(), 0, 27);
        }
        byte[] body = out.toByteArray();
        body[1] = (byte) (body.length - 2);
        return seal(body);
    }

    private byte[] blockList() {
        int size = 1 + 8 * blocks.size();
        int[] out = new int[4 + 8 * blocks.size()];
        out[0] = 0x36;
        out[1] = size >> 8;
        out[2] = size & 0xFF;
        out[3] = blocks.size();
        for (int k = 0; k < blocks.size(); k++) {
            for (int j = 0; j < 2; j++) {
                long v = blocks.get(k)[j];
                for (int i = 0; i < 4; i++) {
                    out[4 + 8 * k + 4 * j + i] = (int) (v >> (24 - 8 * i)) & 0xFF;
                }
            }
        }
        return seal(out);
    }

    private byte[] area(int head, long start, long end) {
        return seal(head, 0x09, 0x01, (int) (start >> 24) & 0xFF, (int) (start >> 16) & 0xFF, (int) (start >> 8) & 0xFF,
                (int) start & 0xFF, (int) (end >> 24) & 0xFF, (int) (end >> 16) & 0xFF, (int) (end >> 8) & 0xFF, (int) end & 0xFF);
    }

    private int programmingUnit() {
        return chip == Chip.RX_MPUB2 ? 256 : 128;
    }

    /** The code the device selection (10) must bring, as hex. */
    private String deviceCode() {
        switch (chip) {
            case H8S2633:
                return "32363333";
            case SH7132:
                return "37313332";
            default:
                return "52583632";
        }
    }

    private static byte[] ack() {
        return new byte[]{0x06};
    }

    private static byte[] seal(byte[] body) {
        int[] b = new int[body.length];
        for (int i = 0; i < body.length; i++) {
            b[i] = body[i] & 0xFF;
        }
        return seal(b);
    }

    /** The bytes followed by their two's-complement sum. */
    private static byte[] seal(int... body) {
        byte[] out = new byte[body.length + 1];
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            out[i] = (byte) body[i];
            sum += body[i];
        }
        out[body.length] = (byte) -sum;
        return out;
    }

    private static int sum(byte[] f) {
        int sum = 0;
        for (byte b : f) {
            sum += b;
        }
        return sum & 0xFF;
    }

    private static long addr(byte[] f, int at) {
        return ((f[at] & 0xFFL) << 24) | ((f[at + 1] & 0xFFL) << 16) | ((f[at + 2] & 0xFFL) << 8) | (f[at + 3] & 0xFFL);
    }

    private static String hex(byte[] f, int at, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(String.format("%02X", f[at + i] & 0xFF));
        }
        return s.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}

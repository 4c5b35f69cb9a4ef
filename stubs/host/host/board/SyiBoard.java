/*
 * Host stand-in: the SYI elevator controller (board 373) behind the "YTBT2014" Bluetooth serial
 * adapter, answering the SYI module's Modbus-style frames ([station 1][function][data][CRC-16/MODBUS,
 * low byte first]) from the register map below, and the firmware-programming commands, keeping the
 * image it receives.
 *
 *   0x03 read    any register it holds (else exception 2); reply 01 03 count(2 bytes) data
 *   0x06 write   a held register (echo); 0x9AD0 authorisation (1 = handshake, 2..4 = level, only
 *                after a handshake); 0x9AD1 = 1 resets the current faults (0x9A90/0x9A91); 0x9A10 = 1
 *                clears the fault counts; a group password register accepts only its password
 *                (else exception 3)
 *   0x10 write   several held registers
 *   0x45 read    0x10 x8 electronic label; boot loader: 4 heartbeat (0x0300), 5 status, 6 version
 *                (major, minor, variant)
 *   registers    0x9A00 status, program, firmware (F373.03 = 37303), loader version; 0x9A80 x4
 *                elevator number (ASCII); 0x9A11..0x9A73 fault count of floors 1..99; 0xE000..0xE900
 *                fault records of 19 words; 0xF909 x4 running time and count; 0xA102 x2 distance;
 *                0x9006 x20 function switches; 0x9AD2 heartbeat; parameter registers
 *   programming  0x73 segment start, 0x63 block, 0x67 packet count, 0x64 size, 0x65 address,
 *                0x66 erase, 0x69 packet [index LE][data], 0x68 plan end (count and size checked),
 *                0x70 segment checksum (sum of its bytes, checked); 8-byte acks, errors as
 *                [01][fc][80][00][00][status]
 */
package host.board;

import host.bluetooth.Board;
import host.bluetooth.SerialAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyiBoard implements Board {
    public static final String ADAPTER_NAME = "YTBT2014";
    public static final int AUTH = 0x9AD0;
    public static final int FAULT_RESET = 0x9AD1;
    public static final int HEARTBEAT = 0x9AD2;
    public static final int CLEAR_COUNTS = 0x9A10;
    public static final int ORDER_NO = 0x9A80;
    public static final int FAULT_MAIN = 0x9A90;

    private final Map<Integer, Integer> registers = new TreeMap<>();
    private final Map<Integer, Integer> passwords = new HashMap<>();
    private final List<Integer> writes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> reads = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> authLevels = Collections.synchronizedList(new ArrayList<Integer>());
    private final Map<Integer, ByteArrayOutputStream> image = new TreeMap<>();
    private final ScheduledExecutorService line = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "syi-line");
        thread.setDaemon(true);
        return thread;
    });
    private byte[] pending = new byte[0];
    private boolean handshake;
    private int[] bootLoader = {1, 3, 2};
    private byte[] label = "SYI-373-LABEL-01".getBytes(StandardCharsets.US_ASCII);

    // programming state of the current segment and plan
    private long segmentSum;
    private int planAddress;
    private int planSize;
    private int planCount;
    private int nextPacket;
    private int planReceived;
    private int segmentsWritten;

    /** A board at version V10.02-F373.03-L01.03 with order number RD60302 and one current fault (E35, sub 1). */
    public SyiBoard() {
        version(1002, 37303, 103);
        orderNo("RD60302");
        set(HEARTBEAT, 0);
        set(FAULT_MAIN, 35);
        set(FAULT_MAIN + 1, 1);
        for (int floor = 1; floor <= 99; floor++) {
            set(CLEAR_COUNTS + floor, 0);
        }
        set(CLEAR_COUNTS + 3, 4);
        set(CLEAR_COUNTS + 21, 1);
        for (int block = 0; block < 10; block++) {
            for (int word = 0; word < 19; word++) {
                set(0xE000 + block * 0x100 + word, 0);
            }
        }
        faultRecord(0, 3501, 2, 315, 1030, 120, 0x12, 8);
        words(0xF909, 1234, 0, 12, 345);
        words(0xA102, 0x0001, 0x0002);
        for (int i = 0; i < 20; i++) {
            set(0x9006 + i, 0);
        }
        words(0xF000, 0, 150, 0, 175);
        words(0xF101, 110, 2300, 5000);
        set(0xF501, 2);
        set(0xF514, 7);
        words(0xFA00, 1202, 1510, 1225, 1700, 20010);
        groupPassword(0xA0FF, 1357);
    }

    /** The serial adapter the SYI module looks for, with this board behind it. */
    public SerialAdapter adapter(String address) {
        return new SerialAdapter(ADAPTER_NAME, address, this);
    }

    public synchronized SyiBoard version(int program, int firmware, int loader) {
        return words(0x9A00, 0, program, firmware, loader);
    }

    public synchronized SyiBoard orderNo(String number) {
        byte[] ascii = number.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) {
            int high = i * 2 < ascii.length ? ascii[i * 2] & 0xff : 0;
            int low = i * 2 + 1 < ascii.length ? ascii[i * 2 + 1] & 0xff : 0;
            set(ORDER_NO + i, (high << 8) | low);
        }
        return this;
    }

    public synchronized String orderNo() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int word = registers.get(ORDER_NO + i);
            for (int c : new int[]{word >> 8, word & 0xff}) {
                if (c != 0) {
                    sb.append((char) c);
                }
            }
        }
        return sb.toString();
    }

    public synchronized SyiBoard words(int address, int... values) {
        for (int i = 0; i < values.length; i++) {
            set(address + i, values[i]);
        }
        return this;
    }

    /** Fault record block (0..9): code*100+sub, op time, MMDD, HHMM, run time, class (word 7), direction (word 18). */
    public synchronized SyiBoard faultRecord(int block, int id, int opTime, int date, int time, int runTime,
                                             int errClass, int direction) {
        int base = 0xE000 + block * 0x100;
        words(base, id, opTime, date, time, runTime);
        set(base + 7, errClass);
        set(base + 18, direction);
        return this;
    }

    public synchronized SyiBoard groupPassword(int address, int password) {
        passwords.put(address, password);
        return this;
    }

    public synchronized SyiBoard bootLoader(int major, int minor, int variant) {
        bootLoader = new int[]{major, minor, variant};
        return this;
    }

    public synchronized int register(int address) {
        return registers.get(address);
    }

    /** Addresses of the parameter and task writes, in the order they came. */
    public List<Integer> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /** Addresses of the reads, in the order they came. */
    public List<Integer> reads() {
        synchronized (reads) {
            return new ArrayList<>(reads);
        }
    }

    /** The values written to the authorisation register, in order. */
    public List<Integer> authLevels() {
        synchronized (authLevels) {
            return new ArrayList<>(authLevels);
        }
    }

    /** The image received for the plan at address, or null. */
    public synchronized byte[] image(int address) {
        ByteArrayOutputStream out = image.get(address);
        return out == null ? null : out.toByteArray();
    }

    /** Segments whose checksum matched. */
    public synchronized int segmentsWritten() {
        return segmentsWritten;
    }

    private void set(int address, int value) {
        registers.put(address, value & 0xFFFF);
    }

    @Override
    public synchronized void onData(byte[] data, Reply reply) {
        byte[] joined = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, joined, 0, pending.length);
        System.arraycopy(data, 0, joined, pending.length, data.length);
        pending = joined;
        while (pending.length >= 4) {
            int length = requestLength(pending);
            if (pending.length < length) {
                return;
            }
            byte[] frame = new byte[length];
            System.arraycopy(pending, 0, frame, 0, length);
            byte[] rest = new byte[pending.length - length];
            System.arraycopy(pending, length, rest, 0, rest.length);
            pending = rest;
            if (crcOk(frame)) {
                byte[] answer = handle(frame);
                int function = frame[1] & 0xff;
                // the answer comes back over the serial line a moment later; writing flash takes longer
                long delay = function >= 0x63 && function <= 0x73 ? 5 : 2;
                line.schedule(() -> reply.send(answer), delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static int requestLength(byte[] buffer) {
        switch (buffer[1] & 0xff) {
            case 0x10:
                return 9 + (buffer[6] & 0xff);
            case 0x69:
                // a data packet is as long as the write that carried it
                return buffer.length;
            default:
                return 8;
        }
    }

    private byte[] handle(byte[] f) {
        int function = f[1] & 0xff;
        int first = word(f, 2);
        int second = word(f, 4);
        switch (function) {
            case 0x03:
                return read(first, second);
            case 0x06:
                return write(first, second, f);
            case 0x10:
                for (int i = 0; i < second; i++) {
                    if (!registers.containsKey(first + i)) {
                        return exception(function, 2);
                    }
                }
                for (int i = 0; i < second; i++) {
                    set(first + i, word(f, 7 + i * 2));
                }
                writes.add(first);
                return frame(function, f[2], f[3], f[4], f[5]);
            case 0x45:
                return special(first, second);
            default:
                return program(function, f);
        }
    }

    private byte[] read(int address, int count) {
        reads.add(address);
        byte[] out = new byte[2 + count * 2];
        out[0] = (byte) ((count * 2) >> 8);
        out[1] = (byte) (count * 2);
        for (int i = 0; i < count; i++) {
            Integer value = registers.get(address + i);
            if (value == null) {
                return exception(0x03, 2);
            }
            out[2 + i * 2] = (byte) (value >> 8);
            out[3 + i * 2] = (byte) (int) value;
        }
        return frame(0x03, out);
    }

    private byte[] write(int address, int value, byte[] request) {
        if (address == AUTH) {
            authLevels.add(value);
            if (value == 1) {
                handshake = true;
            } else if (value < 2 || value > 4 || !handshake) {
                return exception(0x06, value < 2 || value > 4 ? 3 : 4);
            }
            return echo(request);
        }
        if (address == FAULT_RESET && value == 1) {
            set(FAULT_MAIN, 0);
            set(FAULT_MAIN + 1, 0);
            return echo(request);
        }
        if (address == CLEAR_COUNTS && value == 1) {
            for (int floor = 1; floor <= 99; floor++) {
                set(CLEAR_COUNTS + floor, 0);
            }
            return echo(request);
        }
        if (passwords.containsKey(address)) {
            return passwords.get(address) == value ? echo(request) : exception(0x06, 3);
        }
        if (!registers.containsKey(address)) {
            return exception(0x06, 2);
        }
        set(address, value);
        writes.add(address);
        return echo(request);
    }

    private byte[] special(int register, int count) {
        byte[] data;
        if (register == 0x10 && count == 8) {
            data = label;
        } else if (register == 4) {
            data = new byte[]{3, 0};
        } else if (register == 5) {
            data = new byte[2];
        } else if (register == 6) {
            data = new byte[6];
            for (int i = 0; i < 3; i++) {
                data[i * 2] = (byte) (bootLoader[i] >> 8);
                data[i * 2 + 1] = (byte) bootLoader[i];
            }
        } else {
            return frame(0xC5, (byte) 2);
        }
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) data.length;
        System.arraycopy(data, 0, out, 1, data.length);
        return frame(0x45, out);
    }

    private byte[] program(int function, byte[] f) {
        long value = (f[2] & 0xffL) | (f[3] & 0xffL) << 8 | (f[4] & 0xffL) << 16 | (f[5] & 0xffL) << 24;
        switch (function) {
            case 0x73:
                segmentSum = 0;
                break;
            case 0x63:
            case 0x66:
                break;
            case 0x67:
                planCount = (int) value;
                nextPacket = 0;
                planReceived = 0;
                break;
            case 0x64:
                planSize = (int) value;
                break;
            case 0x65:
                planAddress = (int) value;
                image.put(planAddress, new ByteArrayOutputStream());
                break;
            case 0x69:
                if (((f[2] & 0xff) | (f[3] & 0xff) << 8) != nextPacket) {
                    return programError(function, 3);
                }
                nextPacket++;
                int size = f.length - 6;
                image.get(planAddress).write(f, 4, size);
                planReceived += size;
                for (int i = 4; i < 4 + size; i++) {
                    segmentSum += f[i] & 0xff;
                }
                break;
            case 0x68:
                if (nextPacket != planCount || planReceived != planSize) {
                    return programError(function, 4);
                }
                break;
            case 0x70:
                if ((segmentSum & 0xFFFFFFFFL) != value) {
                    return programError(function, 5);
                }
                segmentsWritten++;
                break;
            default:
                return exception(function, 1);
        }
        return frame(function, new byte[4]);
    }

    private static byte[] programError(int function, int status) {
        return frame(function, new byte[]{(byte) 0x80, 0, 0, (byte) status});
    }

    private static byte[] exception(int function, int code) {
        return frame(function | 0x80, (byte) code);
    }

    private static byte[] echo(byte[] request) {
        return request.clone();
    }

    private static byte[] frame(int function, byte... payload) {
        byte[] out = new byte[payload.length + 4];
        out[0] = 1;
        out[1] = (byte) function;
        System.arraycopy(payload, 0, out, 2, payload.length);
        int crc = crc16(out, out.length - 2);
        out[out.length - 2] = (byte) crc;
        out[out.length - 1] = (byte) (crc >> 8);
        return out;
    }

    private static boolean crcOk(byte[] frame) {
        int crc = crc16(frame, frame.length - 2);
        return (frame[frame.length - 2] & 0xff) == (crc & 0xff) && (frame[frame.length - 1] & 0xff) == (crc >> 8);
    }

    private static int word(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}

package protocol;

import com.garrilin.mnk.program.tools.CrcUtil;

/**
 * One frame of the controller's serial protocol, Modbus RTU style:
 * [station][function][payload...][CRC-16/MODBUS low byte][high byte]. Requests are built with the
 * factories below; replies are cut out of the received bytes by RequestCallback.
 * <p>
 * Replies: a read (0x03) answers [count high][count low][data...] with a two-byte byte count, a
 * special read (0x45) answers [count][data...], a single (0x06) or multiple (0x10) write echoes
 * address and value or count, and an exception answers [function | 0x80][code].
 */
public class Frame {
    public static final int STATION = 1;
    public static final int READ = 0x03;
    public static final int WRITE = 0x06;
    public static final int WRITE_MULTIPLE = 0x10;

    private final int station;
    private final int function;
    private final byte[] payload;

    Frame(int station, int function, byte[] payload) {
        this.station = station;
        this.function = function;
        this.payload = payload;
    }

    /** Reads count words from address. */
    public static Frame ofRead(int address, int count) {
        return ofWithParams(READ, address, count);
    }

    /** Writes one word. */
    public static Frame ofCommand(int address, int value) {
        return new Frame(STATION, WRITE, words(address, value));
    }

    /** Writes count words; data holds them high byte first. */
    public static Frame ofWrite(int address, int count, byte[] data) {
        byte[] payload = new byte[5 + data.length];
        System.arraycopy(words(address, count), 0, payload, 0, 4);
        payload[4] = (byte) data.length;
        System.arraycopy(data, 0, payload, 5, data.length);
        return new Frame(STATION, WRITE_MULTIPLE, payload);
    }

    /** A request of another function with two word parameters, e.g. (0x45, 0x10, 8). */
    public static Frame ofWithParams(int function, int first, int second) {
        return new Frame(STATION, function, words(first, second));
    }

    private static byte[] words(int first, int second) {
        return new byte[]{(byte) (first >> 8), (byte) first, (byte) (second >> 8), (byte) second};
    }

    public byte[] toBytes() {
        byte[] data = new byte[payload.length + 4];
        data[0] = (byte) station;
        data[1] = (byte) function;
        System.arraycopy(payload, 0, data, 2, payload.length);
        int crc = CrcUtil.crc16(data, data.length - 2);
        data[data.length - 2] = (byte) crc;
        data[data.length - 1] = (byte) (crc >> 8);
        return data;
    }

    public int getFunction() {
        return function;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isException() {
        return (function & 0x80) != 0;
    }

    /** The exception code of an exception reply. */
    public int getExceptionCode() {
        return payload.length > 0 ? payload[0] & 0xff : -1;
    }

    /**
     * Length of the reply that starts the buffer, 0 while too few bytes have come to tell, or -1
     * for a function no reply has.
     */
    static int replyLength(byte[] buffer, int length) {
        if (length < 3) {
            return 0;
        }
        int function = buffer[1] & 0xff;
        if ((function & 0x80) != 0) {
            return 5;
        }
        switch (function) {
            case READ:
                return length < 4 ? 0 : 6 + (((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
            case WRITE:
            case WRITE_MULTIPLE:
                return 8;
            case 0x45:
                return 5 + (buffer[2] & 0xff);
            default:
                return -1;
        }
    }

    /** The reply in data[0..length), or null when its CRC does not match. */
    static Frame parse(byte[] data, int length) {
        int crc = CrcUtil.crc16(data, length - 2);
        if ((data[length - 2] & 0xff) != (crc & 0xff) || (data[length - 1] & 0xff) != ((crc >> 8) & 0xff)) {
            return null;
        }
        byte[] payload = new byte[length - 4];
        System.arraycopy(data, 2, payload, 0, payload.length);
        return new Frame(data[0] & 0xff, data[1] & 0xff, payload);
    }
}

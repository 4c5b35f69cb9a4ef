package app.comm;

import com.garrilin.smart.utils.LogModel;

/**
 * Requests to the Y15 controller board (H8/RX boards, and GD32 boards when publicPcbType is
 * 0x20), sent through Y15Serial. A request frame is
 * <pre>
 *   byte 0      0x01 (station)
 *   byte 1      function: 0x45 read, 0x46 write, 0x48 service
 *   byte 2      0x00
 *   byte 3      service code (0x48 only, otherwise 0x00)
 *   bytes 4..7  address, big-endian
 *   byte 8      0x00
 *   byte 9      number of bytes to read, or written
 *   data        the bytes written (0x46 only)
 *   CRC-16/Modbus over all bytes before it, low byte first
 * </pre>
 * Service requests are padded with zeros up to byte 17, which repeats byte 9, so their reply
 * header (01 48 LL) is the same in both protocol versions. The replies are the ones Y15Serial
 * parses: a read gives 01 45 NN data, from protocol version versionThreshold on with the address
 * echoed after the function byte; a write gives 01 46 00 and the low three address bytes (all four
 * from versionThreshold on).
 */
public abstract class DeviceCommand {

    private static final String TAG = "YT**DeviceCommand";

    private static final int FN_READ = 0x45;
    private static final int FN_WRITE = 0x46;
    private static final int FN_SERVICE = 0x48;

    /** Service codes of the 0x48 function. */
    private static final int SV_PARAM = 0x00;
    private static final int SV_HANDSHAKE = 0x01;
    private static final int SV_BOARD_INFO = 0x02;
    private static final int SV_WRITE_ENABLE = 0x03;

    /** The write reply: a 6-byte header and the CRC, counted as Y15Serial counts it (header + 5). */
    private static final int WRITE_REPLY = 3;

    /** PCB type the board reports; 0x20 is a GD32 board. */
    public static int publicPcbType;
    /** Protocol version the board reports. */
    public static int protocolVersion;
    /** From this protocol version on, replies echo the request's address. */
    public static int versionThreshold = 2;

    private static boolean syncing;

    /**
     * Reads n bytes at addr. The reply comes back as hex in the basic shape 01 45 NN data CRC, so
     * the data always starts at index 6.
     */
    public static String readData(long addr, int n) throws Exception {
        String reply = Y15Serial.writeFrame(frame(FN_READ, 0, addr, n, null), n, 1);
        if (protocolVersion >= versionThreshold) {
            // drop the echoed address: 0145 A3A2A1A0 NN ... -> 0145 NN ...
            reply = reply.substring(0, 4) + reply.substring(12);
        }
        return reply;
    }

    /**
     * Writes the hex data (nBytes bytes) at addr.
     */
    public static void writeFrame(long addr, int nBytes, String hex) throws Exception {
        byte[] data = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Y15Serial.writeFrame(frame(FN_WRITE, 0, addr, nBytes, data), WRITE_REPLY, 2);
    }

    /**
     * Reads the 4 bytes at addr through the service function (parameter area); hex 01 48 04 data
     * CRC, data from index 6.
     */
    public static String readSpecial(long addr) throws Exception {
        return Y15Serial.exchangeWithRetry(frame(FN_SERVICE, SV_PARAM, addr, 4, null), 4);
    }

    /**
     * Asks the board to open its interface to the tool before reading or commanding it.
     */
    public static void sendHandshake() throws Exception {
        Y15Serial.exchangeWithRetry(frame(FN_SERVICE, SV_HANDSHAKE, 0, 1, null), 1);
    }

    /**
     * Lifts the board's write protection before commands are written.
     */
    public static void prepareWrite() throws Exception {
        Y15Serial.exchangeWithRetry(frame(FN_SERVICE, SV_WRITE_ENABLE, 0, 1, null), 1);
    }

    /**
     * Reads the PCB type from the board.
     */
    public static void detectPcbType() throws Exception {
        publicPcbType = readBoardInfo()[0];
    }

    /**
     * Learns the board's PCB type and protocol version again, as after a reset of the board. Also
     * called by Y15Serial while it handles an error frame, so a failure is only logged and an
     * error frame met during the sync itself does not start another one.
     */
    public static void syncAfterReset() {
        synchronized (Y15Serial.class) {
            if (syncing) {
                return;
            }
            syncing = true;
            try {
                int[] info = readBoardInfo();
                publicPcbType = info[0];
                protocolVersion = info[1];
                LogModel.i(TAG, "pcb:" + publicPcbType + ",protocol:" + protocolVersion);
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            } finally {
                syncing = false;
            }
        }
    }

    /**
     * Writes the command hex to the device block, then reads len bytes of its register block.
     */
    public static String overhaulWriteRead(long dev, String hex, long reg, int len) throws Exception {
        writeFrame(dev, hex.length() / 2, hex);
        return readData(reg, len);
    }

    /** {PCB type, protocol version} */
    private static int[] readBoardInfo() throws Exception {
        String reply = Y15Serial.exchangeWithRetry(frame(FN_SERVICE, SV_BOARD_INFO, 0, 2, null), 2);
        return new int[]{Integer.parseInt(reply.substring(6, 8), 16), Integer.parseInt(reply.substring(8, 10), 16)};
    }

    private static byte[] frame(int function, int service, long addr, int n, byte[] data) {
        int body = function == FN_SERVICE ? 18 : 10 + (data == null ? 0 : data.length);
        byte[] frame = new byte[body + 2];
        frame[0] = 0x01;
        frame[1] = (byte) function;
        frame[3] = (byte) service;
        frame[4] = (byte) (addr >> 24);
        frame[5] = (byte) (addr >> 16);
        frame[6] = (byte) (addr >> 8);
        frame[7] = (byte) addr;
        frame[9] = (byte) n;
        if (function == FN_SERVICE) {
            frame[17] = (byte) n;
        } else if (data != null) {
            System.arraycopy(data, 0, frame, 10, data.length);
        }
        int crc = crc16(frame, body);
        frame[body] = (byte) crc;
        frame[body + 1] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/Modbus (reflected 0xA001, start 0xFFFF) over the first len bytes. */
    private static int crc16(byte[] buffer, int len) {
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

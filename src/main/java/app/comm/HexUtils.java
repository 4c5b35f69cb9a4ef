package app.comm;

/**
 * Inverter (U40/INV) parameters by their 4-hex-digit code, through a mailbox on the Y15 board like
 * YessModel's: the request goes to the command block, and the status block 0x10 below it echoes
 * the code followed by the parameter's value.
 */
public abstract class HexUtils {

    private static final long WRITE_ADDR = 0x4073A0L;
    private static final long READ_ADDR = 0x407390L;

    /** The parameter's value as 4 hex digits. */
    public static String hexValue(String code) throws Exception {
        DeviceCommand.writeFrame(WRITE_ADDR, 4, "8000" + code);
        Thread.sleep(200);
        return poll(code).substring(10, 14);
    }

    public static void writeValue(String code, String hex4) throws Exception {
        DeviceCommand.writeFrame(WRITE_ADDR, 6, "8001" + code + hex4);
        Thread.sleep(200);
        poll(code);
    }

    /** Reads the status block until it echoes the code, 10 tries 10 ms apart. */
    private static String poll(String code) throws Exception {
        String reply = DeviceCommand.readData(READ_ADDR, 4);
        for (int i = 0; i < 10 && !code.equalsIgnoreCase(reply.substring(6, 10)); i++) {
            Thread.sleep(10);
            reply = DeviceCommand.readData(READ_ADDR, 4);
        }
        if (!code.equalsIgnoreCase(reply.substring(6, 10))) {
            throw new Exception("Status block did not echo parameter " + code);
        }
        return reply;
    }
}

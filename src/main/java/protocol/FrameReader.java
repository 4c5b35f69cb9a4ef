package protocol;

/**
 * Reads the data of a reply frame.
 */
public final class FrameReader {
    private FrameReader() {
    }

    /**
     * The data bytes of a read reply, after its byte count: two count bytes for a read (0x03),
     * one for a special read (0x45). Other replies give their whole payload.
     */
    public static byte[] readData(Frame frame) {
        byte[] payload = frame.getPayload();
        int skip;
        if (frame.getFunction() == Frame.READ) {
            skip = 2;
        } else if (frame.getFunction() == 0x45) {
            skip = 1;
        } else {
            skip = 0;
        }
        byte[] data = new byte[Math.max(0, payload.length - skip)];
        System.arraycopy(payload, skip, data, 0, data.length);
        return data;
    }

    /** The first word of a read reply, unsigned; 0 when the reply holds no word. */
    public static int readInt(Frame frame) {
        byte[] data = readData(frame);
        if (data.length < 2) {
            return 0;
        }
        return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
    }
}

/*
 * Host stand-in: a controller board on the far side of the stand-in Bluetooth serial adapter.
 */
package host.bluetooth;

/** A board hears the bytes the app sends through the adapter and answers through {@code reply}. */
public interface Board {
    /**
     * One write of the app, after the adapter's AT handshake. A board keeps any partial frame
     * itself; it may answer at once (the app polls {@code available()} right after writing) or later.
     */
    void onData(byte[] data, Reply reply);

    /** The way back to the app. */
    interface Reply {
        void send(byte[] data);
    }
}

package frame;

import app.bluetooth.BluetoothConnection;

import protocol.Frame;
import protocol.RequestCallback;

/**
 * Writes words to the controller: one word with a single write (0x06), more with a multiple
 * write (0x10).
 */
public final class FrameWriter {
    private FrameWriter() {
    }

    /**
     * @param words number of words at address
     * @param data  the words, high byte first (2 bytes per word)
     */
    public static void write(BluetoothConnection connection, final int address, int words, byte[] data,
                             final WriteCallback callback) {
        Frame request = words == 1
                ? Frame.ofCommand(address, ((data[0] & 0xff) << 8) | (data[1] & 0xff))
                : Frame.ofWrite(address, words, data);
        connection.send(request.toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                callback.onSuccess(address);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(address, errorCode);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout(address);
                callback.onComplete();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }
}

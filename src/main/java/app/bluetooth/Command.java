/*
 * A queued write holding its payload, its config, its callback and a count of resends. retry()
 * allows maxRetries resends; after that the writer gives up and calls the callback's onTimeout.
 */
package app.bluetooth;

public class Command {
    private final byte[] data;
    private final ResponseCallback callback;
    private final CmdConfig config;
    private int sendCount = 0;

    public Command(byte[] data, CmdConfig config, ResponseCallback callback) {
        this.data = data;
        this.callback = callback;
        this.config = config;
    }

    public boolean canRetry() {
        return sendCount < config.maxRetries;
    }

    public CmdConfig getConfig() {
        return config;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Re-binds the callback on each resend. With maxRetries 0 it returns false at once, so the
     * first timeout is final.
     */
    public boolean retry() {
        if (canRetry()) {
            this.sendCount++;
            callback.bindCmd(this);
            return true;
        }
        return false;
    }
}

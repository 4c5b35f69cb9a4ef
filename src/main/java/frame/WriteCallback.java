package frame;

/**
 * Outcome of one FrameWriter write. onComplete follows every outcome, timeouts included.
 */
public interface WriteCallback {
    void onSuccess(int address);

    void onError(int address, int errorCode);

    void onTimeout(int address);

    void onComplete();
}

package param;

/**
 * Outcome of writing one parameter. onTimeout arrives on the connection's thread, the others on
 * the main thread.
 */
public interface WriteCallback {
    void onSuccess();

    void onTimeout();

    void onError(int code);
}

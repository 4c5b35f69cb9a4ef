package app.device;

/**
 * Progress of a parameter sync: messages while it runs, then the outcome.
 */
public interface StatusListener {
    void onMessage(String message);

    void onResult(boolean success);
}

package callback;

/**
 * Outcome of a command sent to the controller.
 */
public interface CommandCallback {
    void onSuccess();

    void onError(String message);
}

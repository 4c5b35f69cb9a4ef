package callback;

/**
 * Outcome of writing an elevator number to the controller.
 */
public interface ElevNoInputCallback {
    void onSuccess();

    void onFailure();
}

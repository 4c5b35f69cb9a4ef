package frame;

/**
 * Outcome of restoring an authorisation level: any reply other than an echo, and a timeout, fail.
 */
public interface RestoreCallback {
    void onFail();

    void onSuccess();
}

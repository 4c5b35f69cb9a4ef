/*
 * Reports write progress in percent, a failure message, or completion.
 */
package app.elevator.export;

public interface WriteProgressCallback {
    void onProgress(int percentage);

    void onError(String message);

    void onComplete();
}

package loader;

import java.util.List;

/**
 * Outcome of one DataLoader round, reported on the main thread after all variables were tried:
 * onLoaded with those read, onError / onTimeout with those that failed, then onComplete.
 */
public interface ReadCallback {
    void onError(List failed, int retCode);

    void onTimeout(List failed);

    void onLoaded(List success);

    void onComplete();
}

/*
 * Receives the error kind and message when an export step fails.
 */
package app.elevator.export;

import com.garrilin.mnk.constants.PackageErrors;

public interface ExportFailureCallback {
    void onFailure(PackageErrors errorId, String message);
}

/*
 * Receives a loaded parameter package, or the error kind and message.
 */
package app.elevator.export;

import com.garrilin.mnk.constants.PackageErrors;

import java.util.List;

public interface ParameterReadListener {
    void onLoaded(List parameters);

    void onFailure(PackageErrors errorId, String message);
}

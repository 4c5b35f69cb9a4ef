package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.callback.IProgramCallback;

/**
 * ProgramManager requires setProgramOptions before startProgram and throws NullPointerException
 * otherwise.
 */
public interface ProgramController {
    void startProgram(IProgramCallback callback);

    void setProgramOptions(ProgramOptions options);
}

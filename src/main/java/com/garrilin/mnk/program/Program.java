/*
 * Thin facade that builds a ProgramManager around the given IProgram and forwards option and start
 * requests to it. Callers set options, through the second constructor or setProgramOptions, before
 * calling startProgram.
 */
package com.garrilin.mnk.program;

import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.ProgramController;
import com.garrilin.mnk.program.core.ProgramManager;
import com.garrilin.mnk.program.core.ProgramOptions;

public class Program implements ProgramController{

    private final ProgramController iProcess;

    public Program(IProgram iProgram) {
        iProcess = new ProgramManager(iProgram);
    }

    /**
     * Chains to the one-argument constructor first, so the manager exists before the options are
     * handed to it.
     */
    public Program(IProgram iProgram, ProgramOptions programOptions) {
        this(iProgram);
        iProcess.setProgramOptions(programOptions);
    }

    @Override
    public void setProgramOptions(ProgramOptions programOptions) {
        iProcess.setProgramOptions(programOptions);
    }

    @Override
    public void startProgram(IProgramCallback iProgramCallback) {
        iProcess.startProgram(iProgramCallback);
    }

}

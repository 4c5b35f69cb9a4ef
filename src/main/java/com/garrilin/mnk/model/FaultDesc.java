package com.garrilin.mnk.model;

import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.Solution;

/**
 * One current fault of the controller with its description from the parameter table. info, level
 * and solution stay null when the table has no entry for the codes.
 */
public class FaultDesc {
    public Info info;
    public Level level;
    public Solution solution;
    public int mainCode;
    public int subCode;

    public FaultDesc(int mainCode, int subCode, Info info, Level level, Solution solution) {
        this.mainCode = mainCode;
        this.subCode = subCode;
        this.info = info;
        this.level = level;
        this.solution = solution;
    }
}

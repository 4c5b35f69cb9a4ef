package com.garrilin.step.ttoperator.util;

/**
 * One queued terminal acknowledgement: its name ("cmd.read.para", ...) and the ackData it answers.
 */
public class Cmd {
    public String name;
    public String strPara1;

    public Cmd(String name, String strPara1) {
        this.name = name;
        this.strPara1 = strPara1;
    }
}

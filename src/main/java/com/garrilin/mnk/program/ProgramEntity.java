package com.garrilin.mnk.program;

/**
 * One row of the programming list: what the firmware is for and its version, which also names the
 * asset "&lt;version&gt;.bin".
 */
public class ProgramEntity {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

/*
 * Carries the same eid and type strings as LegalityEid but stands outside that hierarchy.
 * TMode.getElevatorEid receives a list of these.
 */
package com.garrilin.step.model.bean;

public class LegalityEidStr {
    private String eid;
    private String type;

    public LegalityEidStr(String eid, String type) {
        this.eid = eid;
        this.type = type;
    }

    public String getEid() {
        return eid;
    }

    public String getType() {
        return type;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * An eid string paired with a type string. LegalityStatus extends it, and it is the upper bound
 * for the items of LegalityBean.
 */
package com.garrilin.step.model.bean;

public class LegalityEid {
    private String eid;
    private String type;

    public LegalityEid(String eid, String type) {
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

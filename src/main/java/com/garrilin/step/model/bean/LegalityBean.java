/*
 * Pairs a liftId with a list of eid entries. The bound on T lets the same container carry plain
 * LegalityEid items or subclasses such as LegalityStatus.
 */
package com.garrilin.step.model.bean;

import java.util.List;

public class LegalityBean<T extends LegalityEid>{
    private List<T> eids;
    private String liftId;

    public List<T> getEids() {
        return eids;
    }

    public String getLiftId() {
        return liftId;
    }

    public void setEids(List<T> eids) {
        this.eids = eids;
    }

    public void setLiftId(String liftId) {
        this.liftId = liftId;
    }
}

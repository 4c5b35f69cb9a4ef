/*
 * One entry of a Records page: a dtuId, a name and a liftId as strings. It has only the default
 * constructor, so all three start null until set.
 */
package com.garrilin.step.model.bean;

public class RecordItem {
    private String dtuId;
    private String name;
    private String liftId;

    public String getDtuId() {
        return dtuId;
    }

    public String getLiftId() {
        return liftId;
    }

    public String getName() {
        return name;
    }

    public void setDtuId(String dtuId) {
        this.dtuId = dtuId;
    }

    public void setLiftId(String liftId) {
        this.liftId = liftId;
    }

    public void setName(String name) {
        this.name = name;
    }
}

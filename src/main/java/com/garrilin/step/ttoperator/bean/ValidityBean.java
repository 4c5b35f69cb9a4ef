/*
 * The board's validity period, with start and end strings and an open flag that convert writes as
 * 1 or 0.
 */
package com.garrilin.step.ttoperator.bean;

import com.google.gson.annotations.SerializedName;

public class ValidityBean {
    @SerializedName("开始时间")
    private String startTime;
    @SerializedName("结束时间")
    private String endTime;
    /**
     * Stays false unless setOpen changes it, for example when the enable value is absent.
     */
    @SerializedName("是否开通")
    private boolean isOpen;

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}

/*
 * A service time window for one floor. floor has no SerializedName, so Gson uses the field name,
 * while the times use the labelled keys.
 */
package com.garrilin.step.ttoperator.bean;

import com.google.gson.annotations.SerializedName;

public class ServerBean {
    private String floor;
    @SerializedName("开始时间")
    private String startTime;
    @SerializedName("结束时间")
    private String endTime;

    /**
     * constructService passes the map key as floor and the two parts of the "start-end" string.
     */
    public ServerBean(String floor, String startTime, String endTime) {
        this.floor = floor;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getFloor() {
        return floor;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}

/*
 * Describes one floor: its zero-based index, its display text, a micro adjustment in millimetres,
 * and a service window whose times default to "00:00".
 */
package com.garrilin.step.ttoperator.bean;

public class FloorBean {
    private int num;
    private String display;
    private int microValue;

    /**
     * Both times stay "00:00" until a setter changes them.
     */
    private String startTime = "00:00";
    private String endTime = "00:00";

    public FloorBean(int num) {
        this.num = num;
    }

    public FloorBean(int num, String name) {
        this.num = num;
        this.display = name;
    }

    public String getDisplay() {
        return display;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * A microValue of 5 gives "5mm".
     */
    public String getMicroStr() {
        return microValue + "mm";
    }

    public int getMicroValue() {
        return microValue;
    }

    public int getNum() {
        return num;
    }

    /**
     * num is zero-based, so 0 gives "1F".
     */
    public String getNumStr() {
        return (num + 1) + "F";
    }

    public String getStartTime() {
        return startTime;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setMicroValue(int microValue) {
        this.microValue = microValue;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}

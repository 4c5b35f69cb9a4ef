/*
 * Holds a port's number, description and value. Each setter returns true only when it actually
 * changes the field, so callers can detect edits.
 */
package com.garrilin.step.ttoperator.bean;

public class PortBean {
    private int no;
    private String desc;
    private int portValue;

    public PortBean(int no, String desc, int portValue) {
        this.no = no;
        this.desc = desc;
        this.portValue = portValue;
    }

    public String getDesc() {
        return desc;
    }

    public int getNo() {
        return no;
    }

    public int getPortValue() {
        return portValue;
    }

    /**
     * Compares with equals. An equal string returns false and leaves the field as it is.
     */
    public boolean setDesc(String desc) {
        if (this.desc.equals(desc)) {
            return false;
        }
        this.desc = desc;
        return true;
    }

    public boolean setNo(int no) {
        if (this.no == no) {
            return false;
        }
        this.no = no;
        return true;
    }

    public boolean setPortValue(int portValue) {
        if (portValue == this.portValue) {
            return false;
        }
        this.portValue = portValue;
        return true;
    }
}

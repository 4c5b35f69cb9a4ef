/*
 * Describes one parameter by address, length and value, all kept as strings.
 */
package com.garrilin.step.model.bean;

public class ParamItem {
    private String address;
    private String length;
    private String value;

    public ParamItem(String address, String length, String value) {
        this.address = address;
        this.length = length;
        this.value = value;
    }

    /**
     * Leaves value null until setValue is called.
     */
    public ParamItem(String address, String length) {
        this.address = address;
        this.length = length;
    }

    public String getAddress() {
        return address;
    }

    public String getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

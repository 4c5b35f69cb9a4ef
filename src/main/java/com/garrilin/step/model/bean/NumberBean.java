package com.garrilin.step.model.bean;

/**
 * A number found on an LCD line and the byte column of its last character.
 */
public class NumberBean {
    public String text = "";
    public int lastIndex;

    public void setText(String text) {
        this.text = text;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }
}

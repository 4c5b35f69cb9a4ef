package com.garrilin.mnk.model.parameter;

/**
 * One choice of a drop-down, bit or port variable: value (a port's open value, or a bit index),
 * value2 (a port's close value) and its text.
 */
public class Option {
    private final int value;
    private final int value2;
    private final String desc;

    public Option(int value, int value2, String desc) {
        this.value = value;
        this.value2 = value2;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public int getValue2() {
        return value2;
    }

    public String getDesc() {
        return desc;
    }
}

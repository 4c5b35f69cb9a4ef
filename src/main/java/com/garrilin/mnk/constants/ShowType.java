/*
 * Names the numeric display formats a parameter value can use.
 */
package com.garrilin.mnk.constants;

public enum ShowType {
    decimal(1),
    password(5),
    onOff(12),
    noNc(13);

    private final int type;

    ShowType(int type) {
        this.type = type;
    }

    /**
     * Unknown codes fall back to decimal, so parsing never yields null; for example, 7 becomes
     * decimal.
     */
    public static ShowType parse(int type) {
        for (ShowType c : values()) {
            if (c.type == type) {
                return c;
            }
        }
        return decimal;
    }

    public int getType() {
        return type;
    }
}

/*
 * Maps a port's raw value to open (1) or closed (0).
 */
package com.garrilin.mnk.constants;

public enum PortValueType {
    open(1),
    close(0),
    unsupported(-1);

    private final int type;

    PortValueType(int type) {
        this.type = type;
    }

    /**
     * Any value other than 1 or 0 parses as unsupported instead of null.
     */
    public static PortValueType parse(long type) {
        for (PortValueType c : values()) {
            if (c.type == type) {
                return c;
            }
        }
        return unsupported;
    }

    public int getType() {
        return type;
    }
}

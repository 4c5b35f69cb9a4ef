/*
 * Enumerates the parameter editor kinds by numeric code and resolves a raw code to its kind.
 */
package com.garrilin.mnk.constants;

public enum EditorType {
    /**
     * 1:普通型; 2:下拉列表型; 3:多位选择; 8：月日 9：时分 10：层站数 11：高层层站数 12：平层检修速度 13：端子信息
     */
    general(1),
    dropDown(2),
    multiBit(3),
    monthDay(8),
    hourMinute(9),
    floor(10),
    highFloor(11),
    leveling(12),
    port(13),
    unsupported(-1);

    private final int type;

    EditorType(int type) {
        this.type = type;
    }

    /**
     * Takes a long so raw values compare without casting; unknown codes such as 4 to 7 resolve to
     * unsupported, never to null.
     */
    public static EditorType parse(long type) {
        for (EditorType c : values()) {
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

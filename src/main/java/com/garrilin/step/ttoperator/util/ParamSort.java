package com.garrilin.step.ttoperator.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The F/M parameters' edit levels and their display: F0–F349 are addresses 0–349, M0… follow at
 * 350. The levels come from the server's tb_param_step (TTOperateActivity fills parameterLevelMap);
 * a parameter the server gave no level may be edited only at level 1. Names, units, scaling and
 * bit labels belong to the parameter dictionary; a parameter without an entry there shows its raw
 * value, has no unit and no bits.
 */
public class ParamSort {

    /** Edit level per parameter name ("F10", "M2"), from tb_param_step. */
    public static Map<String, Integer> parameterLevelMap = new HashMap<>();

    private static final int M_START = 350;
    private static final int MAX_VALUE = 0xFFFF;

    static String name(int addr) {
        return addr >= M_START ? "M" + (addr - M_START) : "F" + addr;
    }

    public int getParameterLevel(int addr) {
        Integer level = parameterLevelMap.get(name(addr));
        return level == null ? 1 : level;
    }

    public String getUnits(int addr) {
        return "";
    }

    public String getShowValue(int addr, int raw) {
        return String.valueOf(raw);
    }

    /** The raw value for a typed text, or null when it is no whole number in the register's range. */
    public Integer getRealValue(int addr, String text) {
        try {
            int value = Integer.parseInt(text.trim());
            return value < 0 || value > MAX_VALUE ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The 16 bit labels of a bit-coded parameter, or null when the parameter is a plain number. */
    public List<Lang> getParameterBits(int addr) {
        return null;
    }

    /** The label of a port function shown on a bit row: the row's own text when none is known. */
    public String getPortDesc(String text, int function) {
        return text;
    }
}

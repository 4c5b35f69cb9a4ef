package com.garrilin.step.ttoperator.util;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.ttoperator.PortXFragment;
import com.garrilin.step.ttoperator.bean.ParameterBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The F/M parameters' edit levels and their display: F0–F349 are addresses 0–349, M0… follow at
 * 350. The levels come from the server's tb_param_step (TTOperateActivity fills parameterLevelMap);
 * a parameter the server gave no level takes the level of the menu entry it stands under. The
 * parameter menu, names, units, ranges and bit-coded parameters come from the dictionary in the
 * asset step_param_sort.txt; a parameter without an entry there shows its number and raw value,
 * has no unit and no bits.
 */
public class ParamSort {

    /** Edit level per parameter name ("F10", "M2"), from tb_param_step. */
    public static Map<String, Integer> parameterLevelMap = new HashMap<>();

    private static final String DICTIONARY = "step_param_sort.txt";
    private static final int M_START = 350;
    private static final int LAST = 356;
    private static final int MAX_VALUE = 0xFFFF;

    /** The dictionary's lines split at tabs, "-" read as null; loaded once. */
    private static List<String[]> menu;
    private static Map<String, String[]> params;

    static String name(int addr) {
        return addr >= M_START ? "M" + (addr - M_START) : "F" + addr;
    }

    private static synchronized void load() {
        if (menu != null) {
            return;
        }
        menu = new ArrayList<>();
        params = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                MyApplication.getAppContext().getAssets().open(DICTIONARY), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t");
                for (int i = 0; i < f.length; i++) {
                    f[i] = "-".equals(f[i]) ? null : f[i];
                }
                if ("menu".equals(f[0])) {
                    menu.add(f);
                } else {
                    params.put(f[1], f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The dictionary's entry of a parameter, or null when it knows nothing of it. */
    private static String[] entry(int addr) {
        load();
        return params.get(name(addr));
    }

    public int getParameterLevel(int addr) {
        String n = name(addr);
        Integer level = parameterLevelMap.get(n);
        load();
        for (String[] m : menu) {
            String[] r = m[2] == null ? new String[0] : m[2].split("-");
            if (level == null && r.length == 2 && r[0].charAt(0) == n.charAt(0)
                    && Integer.parseInt(r[0].substring(1)) <= Integer.parseInt(n.substring(1))
                    && Integer.parseInt(n.substring(1)) <= Integer.parseInt(r[1].substring(1))) {
                level = Integer.parseInt(m[1]);
            }
        }
        return level == null ? 1 : level;
    }

    public String getUnits(int addr) {
        String[] e = entry(addr);
        return e == null || e[4] == null ? "" : e[4];
    }

    public String getShowValue(int addr, int raw) {
        return String.valueOf(raw);
    }

    /** The raw value for a typed text, or null when it is no whole number in the parameter's range. */
    public Integer getRealValue(int addr, String text) {
        String[] e = entry(addr);
        try {
            int value = Integer.parseInt(text.trim());
            int min = e == null ? 0 : Integer.parseInt(e[5]);
            int max = e == null ? MAX_VALUE : Integer.parseInt(e[6]);
            return value < min || value > max ? null : value;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** The 16 bit labels of a bit-coded parameter, or null when the parameter is a plain number. */
    public List<Lang> getParameterBits(int addr) {
        String[] e = entry(addr);
        if (e == null || e.length < 9 || e[8] == null) {
            return null;
        }
        List<Lang> bits = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(e[8]); i++) {
            bits.add(new Lang("Bit" + i, "Bit" + i));
        }
        return bits;
    }

    /** The label of a port function shown on a bit row: the row's own text when none is known. */
    public String getPortDesc(String text, int function) {
        return text;
    }

    /** The name of an X port function code, as the input port screens name it. */
    public Lang getInputDesc(int function) {
        String desc = function >= 99 ? "无重定义"
                : function >= PortXFragment.DESCX.length ? "备用" : PortXFragment.DESCX[function];
        return new Lang(desc, desc);
    }

    /** The parameter menu for a level: the entries and section titles (tag null) it may use. */
    public List<MenuBean> getParameterSort(int level) {
        load();
        List<MenuBean> list = new ArrayList<>();
        for (String[] m : menu) {
            if (level <= Integer.parseInt(m[1])) {
                list.add(new MenuBean(new Lang(m[3], m[4]), m[2]));
            }
        }
        return list;
    }

    /** The parameters of a menu entry ("F50-F99") that the level may edit. */
    public List<ParameterBean> getSort(int level, String tag) {
        List<ParameterBean> list = new ArrayList<>();
        try {
            String[] range = tag.split("-");
            int offset = tag.startsWith("M") ? M_START : 0;
            int last = Integer.parseInt(range[1].substring(1)) + offset;
            for (int addr = Integer.parseInt(range[0].substring(1)) + offset; addr <= last; addr++) {
                if (level <= getParameterLevel(addr)) {
                    list.add(getParamsItem(addr));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Name, range and default of a parameter, or null for an address that is no F/M parameter. */
    public ParameterBean getParamsItem(int addr) {
        if (addr < 0 || addr > LAST) {
            return null;
        }
        String[] e = entry(addr);
        String zh = e == null || e[2] == null ? name(addr) : e[2];
        String en = e == null || e[3] == null ? name(addr) : e[3];
        String range = e == null ? "0~" + MAX_VALUE : e[5] + "~" + e[6];
        ParameterBean bean = new ParameterBean(new Lang(zh, en), range, e == null ? null : e[7]);
        bean.setParameterNo(addr);
        return bean;
    }
}

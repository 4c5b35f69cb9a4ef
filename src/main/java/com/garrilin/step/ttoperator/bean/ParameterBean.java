/*
 * Describes one parameter: a localized name and description through Lang, a range, a default
 * value, and a code built from its index. The getters turn a missing Lang into an empty string.
 */
package com.garrilin.step.ttoperator.bean;

import com.garrilin.step.ttoperator.util.Lang;

public class ParameterBean {
    private Lang name; //参数名称
    private Lang desc; //参数描述

    private String parameterNo;
    private String defaultValue; //默认值
    private String range; //取值范围


    public ParameterBean(Lang name, String range, String defaultValue) {
        this.name = name;
        this.range = range;
        this.defaultValue = defaultValue;
    }

    public ParameterBean(Lang name, Lang desc, String range, String defaultValue) {
        this.name = name;
        this.desc = desc;
        this.range = range;
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * A bean built with the three-argument constructor has no desc, so this returns "".
     */
    public String getDesc() {
        return desc == null ? "" : desc.get();
    }

    public String getName() {
        return name == null ? "" : name.get();
    }

    public String getParameterNo() {
        return parameterNo;
    }

    public String getRange() {
        return range;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDesc(Lang desc) {
        this.desc = desc;
    }

    public void setName(Lang name) {
        this.name = name;
    }

    /**
     * Indexes below 350 map to F codes and the rest to M codes offset by 350. For example, 12
     * gives "F12", 350 gives "M0" and 365 gives "M15", matching the F/M keys that parseMap groups
     * as parameters.
     */
    public void setParameterNo(int index) {
        if (index < 350) {
            this.parameterNo = "F" + index;
        } else {
            this.parameterNo = "M" + (index - 350);
        }
    }

    public void setRange(String range) {
        this.range = range;
    }
}

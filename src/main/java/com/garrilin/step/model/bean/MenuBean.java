/*
 * Pairs a string tag with a Lang description. The constructor takes the description before the
 * tag.
 */
package com.garrilin.step.model.bean;

import com.garrilin.step.ttoperator.util.Lang;

public class MenuBean {
    private String tag;
    private Lang desc;

    public MenuBean(Lang desc, String tag) {
        this.tag = tag;
        this.desc = desc;
    }

    public Lang getDesc() {
        return desc;
    }

    public String getTag() {
        return tag;
    }

    public void setDesc(Lang desc) {
        this.desc = desc;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

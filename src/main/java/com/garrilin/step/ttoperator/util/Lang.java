/*
 * Holds one display name in Chinese and English and picks between them by the device's default
 * language at each call, so results follow locale changes.
 */
package com.garrilin.step.ttoperator.util;

import java.util.Locale;

public class Lang {

    private String nameEn;
    private String nameZh;
    private final String ZH = "zh";

    public Lang(String nameZh,String nameEn) {
        this.nameEn = nameEn;
        this.nameZh = nameZh;
    }

    /**
     * Returns the Chinese name only when the language code is exactly "zh"; any other code gets
     * the English name.
     */
    public String get() {
        return Locale.getDefault().getLanguage().equals(ZH) ? nameZh : nameEn;
    }

    public String getEn() {
        return nameEn;
    }
    public String getZh() {
        return nameZh;
    }

    public void setName(String name) {
        this.nameZh = name;
        this.nameEn = name;
    }

    public void setEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setZh(String nameZh) {
        this.nameZh = nameZh;
    }
}

/*
 * Holds a data body next to three signature strings. Only dataBody is set by the constructor, and
 * no setters exist, so sign, signR and signS stay null for objects built through it.
 */
package com.garrilin.step.model.bean;

public class RSBody {
    private String dataBody;
    private String sign;
    private String signR;
    private String signS;

    public RSBody(String dataBody) {
        this.dataBody = dataBody;
    }

    public String getDataBody() {
        return dataBody;
    }

    public String getSign() {
        return sign;
    }

    public String getSignR() {
        return signR;
    }

    public String getSignS() {
        return signS;
    }
}

/*
 * Adds an int auth to the eid and type of LegalityEid, and has no getter.
 */
package com.garrilin.step.model.bean;

public class LegalityStatus extends LegalityEid{
    private int auth;

    public LegalityStatus(String eid, String type, int auth) {
        super(eid, type);
        this.auth = auth;
    }
}

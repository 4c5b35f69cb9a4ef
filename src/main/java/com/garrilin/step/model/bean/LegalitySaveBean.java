package com.garrilin.step.model.bean;

/**
 * The parts list of a lift sent to the server: 1 certify, 2 unbind, 3 gather.
 */
public class LegalitySaveBean<T extends LegalityEid> extends LegalityBean<T> {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

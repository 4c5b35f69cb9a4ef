/*
 * One status entry with a type, a text and an int statue, plus an authorization flag and two lock
 * values.
 */
package com.garrilin.step.model.bean;

public class PartStatueBean {
    private int itemType;
    /**
     * Defaults to true, so an entry built with the three-argument constructor counts as
     * authorized.
     */
    private boolean isAuthorized = true;

    /**
     * Both locks start at 0, and neither constructor sets them; only setMainLock and setSelfLock
     * change them.
     */
    private int mainLock;
    private int selfLock;

    private String text;
    private int statue;

    public PartStatueBean(int itemType, String text, int statue) {
        this.itemType = itemType;
        this.text = text;
        this.statue = statue;
    }

    /**
     * The only constructor that can mark an entry as not authorized from the start.
     */
    public PartStatueBean(int itemType, String text, int statue, boolean isAuthorized) {
        this.itemType = itemType;
        this.text = text;
        this.statue = statue;
        this.isAuthorized = isAuthorized;
    }

    public int getItemType() {
        return itemType;
    }

    public int getMainLock() {
        return mainLock;
    }

    public int getSelfLock() {
        return selfLock;
    }

    public int getStatue() {
        return statue;
    }

    public String getText() {
        return text;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setMainLock(int mainLock) {
        this.mainLock = mainLock;
    }

    public void setSelfLock(int selfLock) {
        this.selfLock = selfLock;
    }

    public void setStatue(int statue) {
        this.statue = statue;
    }

    public void setText(String text) {
        this.text = text;
    }
}

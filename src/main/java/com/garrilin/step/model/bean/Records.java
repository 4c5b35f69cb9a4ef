/*
 * A page of RecordItem entries with int current and size values.
 */
package com.garrilin.step.model.bean;

import java.util.ArrayList;
import java.util.List;

public class Records {
    private int current;
    private List<RecordItem> records;
    private int size;

    public int getCurrent() {
        return current;
    }

    /**
     * Never returns null. When records is unset, a fresh empty list comes back, but it is not
     * stored, so adding to it leaves this object unchanged.
     */
    public List<RecordItem> getRecords() {
        if(records == null){
            return new ArrayList<>();
        }
        return records;
    }

    public int getSize() {
        return size;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setRecords(List<RecordItem> records) {
        this.records = records;
    }

    public void setSize(int size) {
        this.size = size;
    }
}

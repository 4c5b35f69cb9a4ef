/*
 * Jackson-mapped record for one port, with an id, a name, a list of items and a numeric operation.
 * Each getter and setter pair is bound by @JsonProperty to the JSON key of the same name, so
 * reading and writing JSON use identical keys. A missing key leaves id, name and items null and
 * leaves operation at 0.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Port {
    private String id;
    private List<Item> items;
    private String name;
    private long operation;

    /**
	 * @return the id
	 */
    @JsonProperty("id")
    public String getID() {
        return id;
    }

    @JsonProperty("items")
    public List<Item> getItems() {
        // Returns the stored list itself rather than a copy, so edits made by the caller show up
        // in this port.
        return items;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("operation")
    public long getOperation() {
        return operation;
    }

    @JsonProperty("id")
    public void setID(String value) {
        this.id = value;
    }

    @JsonProperty("items")
    public void setItems(List<Item> value) {
        this.items = value;
    }

    @JsonProperty("name")
    public void setName(String value) {
        this.name = value;
    }

    @JsonProperty("operation")
    public void setOperation(long value) {
        this.operation = value;
    }
}

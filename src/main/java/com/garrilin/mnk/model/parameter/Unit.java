/*
 * Binds a JSON object with the keys id, operation and value to three fields through @JsonProperty
 * getter and setter pairs. The value is kept exactly as the string from the JSON and is neither
 * parsed nor converted here.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Unit {
    private String id;
    private long operation;
    private String value;

    @JsonProperty("id")
    public String getID() {
        return id;
    }

    @JsonProperty("operation")
    public long getOperation() {
        return operation;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("id")
    public void setID(String value) {
        this.id = value;
    }

    @JsonProperty("operation")
    public void setOperation(long value) {
        this.operation = value;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }
}

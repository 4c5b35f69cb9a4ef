/*
 * Holds one solution entry read from JSON. It has the text fields cause, confirm and solution, an
 * id, the numeric fields code and operation, and two loosely typed fields. Each accessor pair is
 * bound by @JsonProperty to the key of its own name, so serializing and deserializing use
 * identical keys. A missing numeric key becomes 0 and a missing string key becomes null.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Solution {
    private String cause;
    /**
     * Declared as a primitive long, so a code of 0 cannot be told apart from a code that was
     * absent in the JSON.
     */
    private long code;
    private String confirm;
    private String id;
    /**
     * Declared as Object, so Jackson keeps whatever JSON type arrives here: a string, number,
     * boolean, map or list. sameMainLevel works the same way, and callers must check the runtime
     * type before using either value.
     */
    private Object level;
    private long operation;
    private Object sameMainLevel;
    private String solution;

    @JsonProperty("cause")
    public String getCause() {
        return cause;
    }

    @JsonProperty("code")
    public long getCode() {
        return code;
    }

    @JsonProperty("confirm")
    public String getConfirm() {
        return confirm;
    }

    @JsonProperty("id")
    public String getID() {
        return id;
    }

    @JsonProperty("level")
    public Object getLevel() {
        return level;
    }

    @JsonProperty("operation")
    public long getOperation() {
        return operation;
    }

    @JsonProperty("sameMainLevel")
    public Object getSameMainLevel() {
        return sameMainLevel;
    }

    @JsonProperty("solution")
    public String getSolution() {
        return solution;
    }

    @JsonProperty("cause")
    public void setCause(String value) {
        this.cause = value;
    }

    @JsonProperty("code")
    public void setCode(long value) {
        this.code = value;
    }

    @JsonProperty("confirm")
    public void setConfirm(String value) {
        this.confirm = value;
    }

    @JsonProperty("id")
    public void setID(String value) {
        this.id = value;
    }

    @JsonProperty("level")
    public void setLevel(Object value) {
        this.level = value;
    }

    @JsonProperty("operation")
    public void setOperation(long value) {
        this.operation = value;
    }

    @JsonProperty("sameMainLevel")
    public void setSameMainLevel(Object value) {
        this.sameMainLevel = value;
    }

    @JsonProperty("solution")
    public void setSolution(String value) {
        this.solution = value;
    }
}

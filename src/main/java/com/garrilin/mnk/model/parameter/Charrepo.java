/*
 * Holds one entry of a Dict's items list as read from JSON: an id, a value, the text to display
 * for it, its meaning and an operation number. Each field's getter and setter are annotated with
 * the same key, so reading and writing use one name.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Charrepo
{

    private String display;
    private String id;
    private String meaning;
    private long operation;
    /**
     * value is a long and reads as 0 when its key is absent, while display and meaning stay null.
     */
    private long value;

    @JsonProperty("display")
    public String getDisplay()
    {
        return display;
    }

    /**
     * If this key changes, the one on setID must change too, or the entry would be read and
     * written under different names.
     */
    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("meaning")
    public String getMeaning()
    {
        return meaning;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    @JsonProperty("value")
    public long getValue()
    {
        return value;
    }

    @JsonProperty("display")
    public void setDisplay(String display)
    {
        this.display = display;
    }

    @JsonProperty("id")
    public void setID(String id)
    {
        this.id = id;
    }

    @JsonProperty("meaning")
    public void setMeaning(String meaning)
    {
        this.meaning = meaning;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

    @JsonProperty("value")
    public void setValue(long value)
    {
        this.value = value;
    }

}

/*
 * Holds one fault level entry from JSON, which Fault keeps in its levels list: an id, the level
 * text, descriptions under limitDesc and stopDesc, and an operation number. Each field is read and
 * written under the same @JsonProperty key and stored as given.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Level
{

    private String id;
    /**
     * The level is a String, not a number, so nothing here decides any ordering between levels.
     */
    private String level;
    private String limitDesc;
    /**
     * operation is the only numeric field and reads as 0 when its key is missing, while the String
     * fields stay null.
     */
    private long operation;
    private String stopDesc;

    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("level")
    public String getLevel()
    {
        return level;
    }

    @JsonProperty("limitDesc")
    public String getLimitDesc()
    {
        return limitDesc;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    @JsonProperty("stopDesc")
    public String getStopDesc()
    {
        return stopDesc;
    }

    @JsonProperty("id")
    public void setID(String id)
    {
        this.id = id;
    }

    @JsonProperty("level")
    public void setLevel(String level)
    {
        this.level = level;
    }

    @JsonProperty("limitDesc")
    public void setLimitDesc(String limitDesc)
    {
        this.limitDesc = limitDesc;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

    @JsonProperty("stopDesc")
    public void setStopDesc(String stopDesc)
    {
        this.stopDesc = stopDesc;
    }

}

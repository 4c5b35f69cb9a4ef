/*
 * Holds one fault info entry from JSON: a numeric code, an id, a level, a name and an operation
 * number. Each field has a getter and setter pair under the same @JsonProperty key, and values are
 * kept as given.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Info
{

    private long code;
    private String id;
    /**
     * level is held as a String while code is a long, and the class neither compares nor converts
     * either of them.
     */
    private String level;
    private String name;
    private long operation;

    @JsonProperty("code")
    public long getCode()
    {
        return code;
    }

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

    @JsonProperty("name")
    public String getName()
    {
        return name;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    @JsonProperty("code")
    public void setCode(long code)
    {
        this.code = code;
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

    @JsonProperty("name")
    public void setName(String name)
    {
        this.name = name;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

}

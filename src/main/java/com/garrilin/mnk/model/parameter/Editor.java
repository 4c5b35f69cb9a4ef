/*
 * Describes one editor entry read from JSON: a type, a default value, two values named value and
 * value2, a description, an id, an operation number and a refId reference. Each field is bound by
 * a getter and setter pair that share one @JsonProperty key, and the class only stores what it is
 * given.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Editor
{

    private long defaultValue;
    private String desc;
    private String id;
    private long operation;
    /**
     * The field is spelled refID, but both accessors bind it to the key refId with a lowercase d,
     * so the JSON must use refId or the field stays null.
     */
    private String refID;
    /**
     * type, value and value2 are longs, so each reads as 0 when its key is absent.
     */
    private long type;
    private long value;
    private long value2;

    @JsonProperty("defaultValue")
    public long getDefaultValue()
    {
        return defaultValue;
    }

    @JsonProperty("desc")
    public String getDesc()
    {
        return desc;
    }

    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    /**
     * This key must match the one on setRefID; changing only one of them would read and write the
     * reference under different names.
     */
    @JsonProperty("refId")
    public String getRefID()
    {
        return refID;
    }

    @JsonProperty("type")
    public long getType()
    {
        return type;
    }

    @JsonProperty("value")
    public long getValue()
    {
        return value;
    }

    @JsonProperty("value2")
    public long getValue2()
    {
        return value2;
    }

    @JsonProperty("defaultValue")
    public void setDefaultValue(long defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @JsonProperty("desc")
    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    @JsonProperty("id")
    public void setID(String id)
    {
        this.id = id;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

    @JsonProperty("refId")
    public void setRefID(String refID)
    {
        this.refID = refID;
    }

    @JsonProperty("type")
    public void setType(long type)
    {
        this.type = type;
    }

    @JsonProperty("value")
    public void setValue(long value)
    {
        this.value = value;
    }

    @JsonProperty("value2")
    public void setValue2(long value2)
    {
        this.value2 = value2;
    }

}

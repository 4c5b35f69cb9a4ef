/*
 * Holds one item read from JSON: an id, a description, open and close numbers and an operation
 * number. Each field is bound through a getter and setter pair that share one @JsonProperty key.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Item
{

    /**
     * close and open are independent longs; nothing here relates them, and each is 0 when its key
     * is missing.
     */
    private long close;
    private String desc;
    private String id;
    private long open;
    private long operation;

    @JsonProperty("close")
    public long getClose()
    {
        return close;
    }

    @JsonProperty("desc")
    public String getDesc()
    {
        return desc;
    }

    /**
     * The getter is named getID, but the annotation fixes the JSON key as id to match setID.
     */
    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("open")
    public long getOpen()
    {
        return open;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    @JsonProperty("close")
    public void setClose(long close)
    {
        this.close = close;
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

    @JsonProperty("open")
    public void setOpen(long open)
    {
        this.open = open;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

}

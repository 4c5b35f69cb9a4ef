/*
 * Holds one address entry bound to JSON by Jackson: an id plus main, sub and operation numbers,
 * each read and written under the key its @JsonProperty names. Fault keeps a list of these under
 * its address key.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Address
{

    /**
     * The accessors are named getID and setID, but their annotations fix the JSON key as id.
     */
    private String id;
    /**
     * The three longs stay 0 when their keys are missing from the JSON, so a 0 cannot be told
     * apart from an absent key.
     */
    private long main; //主地址
    private long operation;
    private long sub; //副地址

    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("main")
    public long getMain()
    {
        return main;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    @JsonProperty("sub")
    public long getSub()
    {
        return sub;
    }

    @JsonProperty("id")
    public void setID(String id)
    {
        this.id = id;
    }

    @JsonProperty("main")
    public void setMain(long main)
    {
        this.main = main;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

    @JsonProperty("sub")
    public void setSub(long sub)
    {
        this.sub = sub;
    }

}

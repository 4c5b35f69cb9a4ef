/*
 * Holds a named list of Charrepo entries read from JSON under items, along with an id and an
 * operation number. The getters return the stored objects as they are.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Dict
{

    private String id;
    /**
     * Jackson fills this from the items array. It is null, not empty, if the key is missing, and
     * setItems keeps the caller's list without copying it.
     */
    private List<Charrepo> items;
    private String name;
    private long operation;

    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("items")
    public List<Charrepo> getItems()
    {
        return items;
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

    @JsonProperty("id")
    public void setID(String id)
    {
        this.id = id;
    }

    @JsonProperty("items")
    public void setItems(List<Charrepo> items)
    {
        this.items = items;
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

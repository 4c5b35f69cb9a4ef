/*
 * Gathers the fault section of a parameter table as six JSON lists: addresses, infos, levels,
 * relations, solutions and subLevels. relations holds FaultRelation entries, each an infoId with a
 * list of solution strings. Each list is set and returned as the same object, not copied, and a
 * key missing from the JSON leaves its list null.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Fault
{

    /**
     * The JSON key is the singular address even though it holds a list of Address entries.
     */
    private List<Address> address;
    private List<Info> infos;
    private List<Level> levels;
    private List<FaultRelation> relations;
    private List<Solution> solutions;
    /**
     * This is declared as List<Object>, so Jackson fills it with untyped values such as maps,
     * lists, strings and numbers rather than a model class, and callers must cast each element.
     */
    private List<Object> subLevels;

    @JsonProperty("address")
    public List<Address> getAddress()
    {
        return address;
    }

    @JsonProperty("infos")
    public List<Info> getInfos()
    {
        return infos;
    }

    @JsonProperty("levels")
    public List<Level> getLevels()
    {
        return levels;
    }

    @JsonProperty("relations")
    public List<FaultRelation> getRelations()
    {
        return relations;
    }

    @JsonProperty("solutions")
    public List<Solution> getSolutions()
    {
        return solutions;
    }

    @JsonProperty("subLevels")
    public List<Object> getSubLevels()
    {
        return subLevels;
    }

    @JsonProperty("address")
    public void setAddress(List<Address> address)
    {
        this.address = address;
    }

    @JsonProperty("infos")
    public void setInfos(List<Info> infos)
    {
        this.infos = infos;
    }

    @JsonProperty("levels")
    public void setLevels(List<Level> levels)
    {
        this.levels = levels;
    }

    @JsonProperty("relations")
    public void setRelations(List<FaultRelation> relations)
    {
        this.relations = relations;
    }

    @JsonProperty("solutions")
    public void setSolutions(List<Solution> solutions)
    {
        this.solutions = solutions;
    }

    @JsonProperty("subLevels")
    public void setSubLevels(List<Object> subLevels)
    {
        this.subLevels = subLevels;
    }

}

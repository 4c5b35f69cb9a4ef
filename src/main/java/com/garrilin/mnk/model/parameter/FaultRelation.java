/*
 * Links one info id, read from the JSON key infoId, to a list of solution strings; both are stored
 * and returned as given.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FaultRelation
{

    /**
     * The field is spelled infoID but its key is infoId, so the JSON must use the lowercase d.
     */
    private String infoID;
    private List<String> solutions;

    @JsonProperty("infoId")
    public String getInfoID()
    {
        return infoID;
    }

    @JsonProperty("solutions")
    public List<String> getSolutions()
    {
        return solutions;
    }

    @JsonProperty("infoId")
    public void setInfoID(String infoID)
    {
        this.infoID = infoID;
    }

    @JsonProperty("solutions")
    public void setSolutions(List<String> solutions)
    {
        this.solutions = solutions;
    }

}

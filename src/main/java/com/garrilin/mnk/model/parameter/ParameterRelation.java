/*
 * Pairs one group id, under the JSON key groupId, with a list of variable id strings; both are
 * stored and returned as given.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ParameterRelation
{

    /**
     * The field is spelled groupID but the key is groupId, so the JSON must use a lowercase d.
     */
    private String groupID;
    private List<String> variables; //variableid

    @JsonProperty("groupId")
    public String getGroupID()
    {
        return groupID;
    }

    @JsonProperty("variables")
    public List<String> getVariables()
    {
        return variables;
    }

    @JsonProperty("groupId")
    public void setGroupID(String groupID)
    {
        this.groupID = groupID;
    }

    @JsonProperty("variables")
    public void setVariables(List<String> variables)
    {
        this.variables = variables;
    }

}

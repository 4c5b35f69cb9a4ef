/*
 * Holds the parameter section of a ParameterTable as five JSON lists: editors, groups, relations,
 * varEditorRelations and variables. relations holds ParameterRelation entries, each a groupId
 * paired with a list of variable ids. Each list is stored and returned as the same object, and a
 * missing key leaves its list null.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Parameter
{

    private List<Editor> editors;
    private List<Group> groups;
    private List<ParameterRelation> relations;
    /**
     * VarEditorRelation entries come under the key varEditorRelations, kept apart from relations,
     * which holds ParameterRelation entries.
     */
    private List<VarEditorRelation> varEditorRelations;
    private List<Variable> variables;

    @JsonProperty("editors")
    public List<Editor> getEditors()
    {
        return editors;
    }

    @JsonProperty("groups")
    public List<Group> getGroups()
    {
        return groups;
    }

    @JsonProperty("relations")
    public List<ParameterRelation> getRelations()
    {
        return relations;
    }

    @JsonProperty("varEditorRelations")
    public List<VarEditorRelation> getVarEditorRelations()
    {
        return varEditorRelations;
    }

    @JsonProperty("variables")
    public List<Variable> getVariables()
    {
        return variables;
    }

    @JsonProperty("editors")
    public void setEditors(List<Editor> editors)
    {
        this.editors = editors;
    }

    @JsonProperty("groups")
    public void setGroups(List<Group> groups)
    {
        this.groups = groups;
    }

    @JsonProperty("relations")
    public void setRelations(List<ParameterRelation> relations)
    {
        this.relations = relations;
    }

    /**
     * The setter keeps the list passed in, so later changes to that list show through
     * getVarEditorRelations.
     */
    @JsonProperty("varEditorRelations")
    public void setVarEditorRelations(List<VarEditorRelation> varEditorRelations)
    {
        this.varEditorRelations = varEditorRelations;
    }

    @JsonProperty("variables")
    public void setVariables(List<Variable> variables)
    {
        this.variables = variables;
    }

}

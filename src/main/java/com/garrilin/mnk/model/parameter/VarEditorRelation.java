/*
 * Links one variable, under the JSON key varId, to a list of editor ids under the key editors. The
 * explicit @JsonProperty keeps the key spelled varId even though the field and accessors use
 * varID.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class VarEditorRelation {
    private List<String> editors;
    private String varID;

    @JsonProperty("editors")
    public List<String> getEditors() {
        return editors;
    }

    @JsonProperty("varId")
    public String getVarID() {
        return varID;
    }

    @JsonProperty("editors")
    public void setEditors(List<String> value) {
        this.editors = value;
    }

    @JsonProperty("varId")
    public void setVarID(String value) {
        this.varID = value;
    }
}

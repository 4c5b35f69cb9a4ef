/*
 * Groups four lists, charrepo, dict, port and unit, and binds each to the JSON key of the same
 * name through a matching @JsonProperty getter and setter pair. This lets a whole resource
 * document pass through Jackson in one object. A key missing from the input leaves its list null
 * rather than empty.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Resource {
    private List<Charrepo> charrepo;
    private List<Dict> dict;
    private List<Port> port;
    private List<Unit> unit;

    @JsonProperty("charrepo")
    public List<Charrepo> getCharrepo() {
        return charrepo;
    }

    @JsonProperty("dict")
    public List<Dict> getDict() {
        return dict;
    }

    @JsonProperty("port")
    public List<Port> getPort() {
        return port;
    }

    @JsonProperty("unit")
    public List<Unit> getUnit() {
        return unit;
    }

    @JsonProperty("charrepo")
    public void setCharrepo(List<Charrepo> value) {
        this.charrepo = value;
    }

    @JsonProperty("dict")
    public void setDict(List<Dict> value) {
        this.dict = value;
    }

    @JsonProperty("port")
    public void setPort(List<Port> value) {
        this.port = value;
    }

    @JsonProperty("unit")
    public void setUnit(List<Unit> value) {
        this.unit = value;
    }
}

/*
 * Represents the root of a parameter table JSON document: the fault, parameter and resource
 * sections, plus the descriptive fields id, from, type, version, fileVersion and protocolVersion.
 * Jackson fills each field through the setter whose @JsonProperty key matches, nesting Fault and
 * Parameter objects that hold their own lists. Nothing here checks the versions or links the
 * sections, and a missing key leaves an object null or a long 0.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ParameterTable
{

	private Fault fault;
	/**
	 * fileVersion and type are longs while version and protocolVersion are Strings, so the two
	 * kinds of version cannot be compared directly.
	 */
	private long fileVersion;
	private String from;
	private String id;
	/**
	 * parameter holds the editors, groups, relations and variables, while fault holds the fault
	 * lists.
	 */
	private Parameter parameter;
	private String protocolVersion;
	private Resource resource;
	private long type;
	private String version;

	/**
	 * Each getter returns the nested object itself, not a copy, so changes made through it change
	 * this table.
	 */
	@JsonProperty("fault")
	public Fault getFault() {
		return fault;
	}

	@JsonProperty("fileVersion")
	public long getFileVersion() {
		return fileVersion;
	}

	@JsonProperty("from")
	public String getFrom() {
		return from;
	}

	@JsonProperty("id")
	public String getID() {
		return id;
	}

	@JsonProperty("parameter")
	public Parameter getParameter() {
		return parameter;
	}

	@JsonProperty("protocolVersion")
	public String getProtocolVersion() {
		return protocolVersion;
	}

	@JsonProperty("resource")
	public Resource getResource() {
		return resource;
	}

	@JsonProperty("type")
	public long getType() {
		return type;
	}

	@JsonProperty("version")
	public String getVersion() {
		return version;
	}

	@JsonProperty("fault")
	public void setFault(Fault fault) {
		this.fault = fault;
	}

	@JsonProperty("fileVersion")
	public void setFileVersion(long fileVersion) {
		this.fileVersion = fileVersion;
	}

	@JsonProperty("from")
	public void setFrom(String from) {
		this.from = from;
	}

	@JsonProperty("id")
	public void setID(String id) {
		this.id = id;
	}

	@JsonProperty("parameter")
	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	@JsonProperty("protocolVersion")
	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	@JsonProperty("resource")
	public void setResource(Resource resource) {
		this.resource = resource;
	}

	@JsonProperty("type")
	public void setType(long type) {
		this.type = type;
	}

	@JsonProperty("version")
	public void setVersion(String version) {
		this.version = version;
	}

}

/*
 * Jackson request body carrying an id, an elevator number and a user. elevNo is read and written
 * under the JSON key "mfg_no"; id and user keep their own names. The annotations sit on both the
 * getters and the setters, so serializing and deserializing use the same keys.
 */
package com.garrilin.mnk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PackageRequest {

  private String id;
  private String elevNo;
  private String user;

  public PackageRequest() {
  }

  public PackageRequest(String id, String elevNo, String user) {
    this.id = id;
    this.elevNo = elevNo;
    this.user = user;
  }

  @JsonProperty("mfg_no")
  public String getElevNo() {
    return elevNo;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("user")
  public String getUser() {
    return user;
  }

  @JsonProperty("mfg_no")
  public void setElevNo(String elevNo) {
    this.elevNo = elevNo;
  }

  @JsonProperty("id")
  public void setId(String id) {
    this.id = id;
  }

  @JsonProperty("user")
  public void setUser(String user) {
    this.user = user;
  }
}

/*
 * Record for the statistics table, holding running time, run count, door openings and distance for
 * a user and manufacturing number. It also stores the software version, an Eid value, and the time
 * the statistics were read. Each field is tagged with its column name. Counts are plain ints and
 * times are Strings, with no validation in this class.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 统计数据表.
 */
@Table("tbl_total")
public class StatisticalData {

  @Column("User")
  private String user;
  @Column("Mfg_no")
  private String mfgNo;
  /**
   * runningTime and runningCount pair with the columns "Runtime" and "Runcount".
   */
  @Column("Runtime")
  private int runningTime;
  @Column("Runcount")
  private int runningCount;
  /**
   * Stored in the column "Dooropen".
   */
  @Column("Dooropen")
  private int doorOpen;
  @Column("Distance")
  private int distance;
  @Column("Softversion")
  private String softVersion;
  @Column("Eid")
  private String eid;
  @Column("readDate")
  private String readDate;

  public StatisticalData() {
  }

  /**
   * Four int parameters in a row (runningTime, runningCount, doorOpen, distance), followed by
   * three Strings. Any swap inside either run compiles, so keep this order.
   */
  public StatisticalData(String user, String mfgNo, int runningTime, int runningCount, int doorOpen,
		                     int distance, String softVersion, String eid, String readDate) {
    this.user = user;
    this.mfgNo = mfgNo;
    this.runningTime = runningTime;
    this.runningCount = runningCount;
    this.doorOpen = doorOpen;
    this.distance = distance;
    this.softVersion = softVersion;
    this.eid = eid;
    this.readDate = readDate;
  }

  @Override
  public String toString() {
    // Prints every field; the String fields are single-quoted and the ints are not.
    return "StatisticalData{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' +
      ", runningTime=" + runningTime + ", runningCount=" + runningCount + ", doorOpen=" +
      doorOpen + ", distance=" + distance + ", softVersion='" + softVersion + '\'' + ", eid='" +
      eid + '\'' + ", readDate='" + readDate + '\'' + '}';
  }

  public int getDistance() {
    return distance;
  }

  public int getDoorOpen() {
    return doorOpen;
  }

  public String getEid() {
    return eid;
  }

  public String getMfgNo() {
    return mfgNo;
  }

  public String getReadDate() {
    return readDate;
  }

  public int getRunningCount() {
    return runningCount;
  }

  public int getRunningTime() {
    return runningTime;
  }

  public String getSoftVersion() {
    return softVersion;
  }

  public String getUser() {
    return user;
  }

  public void setDistance(int distance) {
    this.distance = distance;
  }

  public void setDoorOpen(int doorOpen) {
    this.doorOpen = doorOpen;
  }

  public void setEid(String eid) {
    this.eid = eid;
  }

  public void setMfgNo(String mfgNo) {
    this.mfgNo = mfgNo;
  }

  public void setReadDate(String readDate) {
    this.readDate = readDate;
  }

  public void setRunningCount(int runningCount) {
    this.runningCount = runningCount;
  }

  public void setRunningTime(int runningTime) {
    this.runningTime = runningTime;
  }

  public void setSoftVersion(String softVersion) {
    this.softVersion = softVersion;
  }

  public void setUser(String user) {
    this.user = user;
  }
}

/*
 * Record for the connection log table, storing who connected to which manufacturing number, when,
 * with what type, and when the record was read. It uses the same columns as ConnectErrorLog except
 * the error code and message, so the two can be filled from the same connection details.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 连接日志表.
 */

@Table("tbl_connect_log")
public class ConnectLog {

  @Column("User")
  private String user;
  @Column("Mfg_no")
  private String mfgNo;
  @Column("connectDate")
  private String connectDate;
  @Column("Type")
  private int type;
  @Column("readDate")
  private String readDate;

  public ConnectLog() {
  }

  /**
   * Arguments follow the order user, mfgNo, connectDate, type, readDate. The three leading Strings
   * are easy to swap without a compile error.
   */
  public ConnectLog(String user, String mfgNo, String connectDate, int type, String readDate) {
    this.user = user;
    this.mfgNo = mfgNo;
    this.connectDate = connectDate;
    this.type = type;
    this.readDate = readDate;
  }

  @Override
  public String toString() {
    return "ConnectLog{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' +
      ", connectDate='" + connectDate + '\'' + ", type=" + type + ", readDate='" + readDate +
      '\'' + '}';
  }

  public String getConnectDate() {
    return connectDate;
  }

  public String getMfgNo() {
    return mfgNo;
  }

  public String getReadDate() {
    return readDate;
  }

  public int getType() {
    return type;
  }

  public String getUser() {
    return user;
  }

  public void setConnectDate(String connectDate) {
    this.connectDate = connectDate;
  }

  public void setMfgNo(String mfgNo) {
    this.mfgNo = mfgNo;
  }

  public void setReadDate(String readDate) {
    this.readDate = readDate;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setUser(String user) {
    this.user = user;
  }
}

/*
 * Record for the connection error log table. It holds the user, the manufacturing number and the
 * connect time of a failed connection, together with a type, an error code and message, and the
 * time the record was read. Each field is tagged with the column name it pairs with. Dates are
 * kept as plain strings, so their format is set by whoever fills them.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 连接错误日志表.
 */
@Table("tbl_connect_err_log")
public class ConnectErrorLog {

  /**
   * Column names such as "User" and "Mfg_no" differ from the field names. Renaming a field leaves
   * the column unchanged; editing the annotation changes which column the field pairs with.
   */
  @Column("User")
  private String user;
  @Column("Mfg_no")
  private String mfgNo;
  @Column("connectDate")
  private String connectDate;
  /**
   * type and errCode are ints and stay 0 when no value is set, so 0 cannot be told apart from a
   * missing value.
   */
  @Column("Type")
  private int type;
  @Column("err_code")
  private int errCode;
  @Column("err_message")
  private String errMessage;
  @Column("readDate")
  private String readDate;

  public ConnectErrorLog() {
  }

  /**
   * type and errCode are adjacent int parameters, as are several String ones, so swapped arguments
   * still compile; keep the declared order.
   */
  public ConnectErrorLog(String user, String mfgNo, String connectDate, int type, int errCode,
                         String errMessage, String readDate) {
    this.user = user;
    this.mfgNo = mfgNo;
    this.connectDate = connectDate;
    this.type = type;
    this.errCode = errCode;
    this.errMessage = errMessage;
    this.readDate = readDate;
  }

  public String getConnectDate() {
    return connectDate;
  }

  public int getErrCode() {
    return errCode;
  }

  public String getErrMessage() {
    return errMessage;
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

  public void setErrCode(int errCode) {
    this.errCode = errCode;
  }

  public void setErrMessage(String errMessage) {
    this.errMessage = errMessage;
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

  @Override
  public String toString() {
    return "ConnectErrorLog{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' +
      ", connectDate='" + connectDate + '\'' + ", type=" + type + ", errCode=" + errCode +
      ", errMessage='" + errMessage + '\'' + ", readDate='" + readDate + '\'' + '}';
  }
}

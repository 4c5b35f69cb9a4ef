/*
 * Record for the data read task log table, storing the value read at an address for a user and
 * manufacturing number, plus when it was handled. Address and value are both Strings, so no
 * numeric format is enforced here.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 数据抄写任务日志表.
 */
@Table("tbl_taskread_log")
public class ReadTaskLog {

  @Column("User")
  private String user;
  @Column("Mfg_no")
  private String mfgNo;
  @Column("Address")
  private String address;
  /**
   * value pairs with the column "readData".
   */
  @Column("readData")
  private String value;
  @Column("dealDate")
  private String dealDate;

  public ReadTaskLog() {
  }

  /**
   * Arguments are five Strings in the order user, mfgNo, address, value, dealDate; any swap
   * compiles, so keep this order.
   */
  public ReadTaskLog(String user, String mfgNo, String address, String value, String dealDate) {
    this.user = user;
    this.mfgNo = mfgNo;
    this.address = address;
    this.value = value;
    this.dealDate = dealDate;
  }

  @Override
  public String toString() {
    return "ReadTaskLog{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' + ", address=" +
      address + ", value='" + value + '\'' + ", readDate='" + dealDate + '\'' + '}';
  }

  public String getAddress() {
    return address;
  }

  public String getDealDate() {
    return dealDate;
  }

  public String getMfgNo() {
    return mfgNo;
  }

  public String getUser() {
    return user;
  }

  public String getValue() {
    return value;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setDealDate(String dealDate) {
    this.dealDate = dealDate;
  }

  public void setMfgNo(String mfgNo) {
    this.mfgNo = mfgNo;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setValue(String value) {
    this.value = value;
  }
}

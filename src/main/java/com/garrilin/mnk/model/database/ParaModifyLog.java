/*
 * Record for the parameter modification log table. It stores who changed which parameter address
 * on which manufacturing number, the value before and after the change, and when the change was
 * made. Each field is tagged with its column name.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 参数修改日志表.
 */
@Table("tbl_para_log")
public class ParaModifyLog {

  @Column("User")
  private String user;
  @Column("Mfg_no")
  private String mfgNo;
  @Column("Address")
  private int address;
  /**
   * The columns "Odata" and "Ndata" hold the before and after values.
   */
  @Column("Odata")
  private int origin; // 原始参数
  @Column("Ndata")
  private int current; // 当前参数
  /**
   * modifiedDate pairs with the column "dealDate".
   */
  @Column("dealDate")
  private String modifiedDate;

  public ParaModifyLog() {
  }

  /**
   * address, origin and current are consecutive int parameters, so passing the old and new values
   * in the wrong order compiles and records the change backwards.
   */
  public ParaModifyLog(String user, String mfgNo, int address, int origin, int current,
		                   String modifiedDate) {
    this.user = user;
    this.mfgNo = mfgNo;
    this.address = address;
    this.origin = origin;
    this.current = current;
    this.modifiedDate = modifiedDate;
  }

  @Override
  public String toString() {
    return "ParaModifyLog{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' + ", address=" +
      address + ", origin=" + origin + ", current=" + current + ", modifiedDate='" + modifiedDate +
      '\'' + '}';
  }

  public int getAddress() {
    return address;
  }

  public int getCurrent() {
    return current;
  }

  public String getMfgNo() {
    return mfgNo;
  }

  public String getModifiedDate() {
    return modifiedDate;
  }

  public int getOrigin() {
    return origin;
  }

  public String getUser() {
    return user;
  }

  public void setAddress(int address) {
    this.address = address;
  }

  public void setCurrent(int current) {
    this.current = current;
  }

  public void setMfgNo(String mfgNo) {
    this.mfgNo = mfgNo;
  }

  public void setModifiedDate(String modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  public void setOrigin(int origin) {
    this.origin = origin;
  }

  public void setUser(String user) {
    this.user = user;
  }
}

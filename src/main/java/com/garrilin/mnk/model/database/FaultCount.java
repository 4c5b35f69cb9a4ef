/*
 * Record for the fault count table, pairing a fault code with a count for one user and
 * manufacturing number, plus the time the count was read. Each field is tagged with its column
 * name.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 故障代码数量表.
 */
@Table("tbl_faultcnt")
public class FaultCount {

  @Column("User")
  private String user;
  @Column("Mfg_no")
  private String mfgNo;
  @Column("faultCode")
  private int faultCode;
  /**
   * The column is "Faultcnt", which differs in spelling and case from the field name faultCount.
   */
  @Column("Faultcnt")
  private int faultCount;
  @Column("readDate")
  private String readDate;

  public FaultCount() {
  }

  /**
   * faultCode comes before faultCount; both are int, so swapping them compiles and silently stores
   * the code as the count.
   */
  public FaultCount(String user, String mfgNo, int faultCode, int faultCount, String readDate) {
    this.user = user;
    this.mfgNo = mfgNo;
    this.faultCode = faultCode;
    this.faultCount = faultCount;
    this.readDate = readDate;
  }

  @Override
  public String toString() {
    return "FaultCount{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' + ", faultCode=" +
      faultCode + ", faultCount=" + faultCount + ", readDate='" + readDate + '\'' + '}';
  }

  public int getFaultCode() {
    return faultCode;
  }

  public int getFaultCount() {
    return faultCount;
  }

  public String getMfgNo() {
    return mfgNo;
  }

  public String getReadDate() {
    return readDate;
  }

  public String getUser() {
    return user;
  }

  public void setFaultCode(int faultCode) {
    this.faultCode = faultCode;
  }

  public void setFaultCount(int faultCount) {
    this.faultCount = faultCount;
  }

  public void setMfgNo(String mfgNo) {
    this.mfgNo = mfgNo;
  }

  public void setReadDate(String readDate) {
    this.readDate = readDate;
  }

  public void setUser(String user) {
    this.user = user;
  }
}

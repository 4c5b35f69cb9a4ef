/*
 * Record for the data read task table, naming a manufacturing number, a start address and a length
 * to read. It carries no user or date; the matching results go into ReadTaskLog.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 数据抄写任务表.
 */
@Table("tbl_taskread")
public class ReadTask {

  @Column("Mfg_no")
  private String mfgNo;
  /**
   * address is a String here, unlike the int address in ParaModifyLog, so any parsing happens in
   * the code that uses it.
   */
  @Column("Address")
  private String address;
  @Column("Length")
  private int length;

  public ReadTask() {
  }

  public ReadTask(String mfgNo, String address, int length) {
    this.mfgNo = mfgNo;
    this.address = address;
    this.length = length;
  }

  @Override
  public String toString() {
    // address is printed without quotes even though it is a String.
    return "ReadTask{" + "mfgNo='" + mfgNo + '\'' + ", address=" + address + ", length=" + length + '}';
  }

  public String getAddress() {
    return address;
  }

  public int getLength() {
    return length;
  }

  public String getMfgNo() {
    return mfgNo;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setMfgNo(String mfgNo) {
    this.mfgNo = mfgNo;
  }
}

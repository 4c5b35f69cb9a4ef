/*
 * Holds one parameter write task mapped to table tbl_taskwrite: the mfgNo it is for, the parameter
 * address, the data length and the data itself. Values go in through the four-argument constructor
 * or the setters and come out of the getters unchanged.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 参数的写入任务
 */
@Table(value = "tbl_taskwrite")
public class WriteTask
{
    public WriteTask() {}

    /**
     * Nothing here ties length to data, and the class never checks it, so the caller must pass a
     * length that fits the data.
     */
    public WriteTask(String mfgNo, String address, int length, String data)
    {
        this.mfgNo = mfgNo;
        this.address = address;
        this.length = length;
        this.data = data;
    }

    @Column(value = "Mfg_no")
    private String mfgNo;
    /**
     * The address is a String, not a number, so it is stored exactly as given, with no parsing or
     * range check.
     */
    @Column(value = "Address")
    private String address;//参数地址
    @Column(value = "Length")
    private int length;//数据长度
    @Column(value = "Data")
    private String data;

    public String getAddress()
    {
        return address;
    }

    public String getData()
    {
        return data;
    }

    public int getLength()
    {
        return length;
    }

    public String getMfgNo()
    {
        return mfgNo;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setMfgNo(String mfgNo)
    {
        this.mfgNo = mfgNo;
    }

    /**
     * address is printed without quotes while mfgNo and data are quoted, so a null address shows
     * as address=null but a null data shows as data='null'.
     */
    @Override
    public String toString()
    {
        return "WriteTask{" + "mfgNo='" + mfgNo + '\'' + ", address=" + address + ", length=" + length + ", data='" + data + '\'' + '}';
    }
}

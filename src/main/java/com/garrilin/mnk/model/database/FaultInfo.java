/*
 * Record for the fault data table. It captures one fault: its code and sub-code, the elevator
 * state at the time (floor, speed, door, lock, load, service mode), when the fault happened, and
 * when it was read. User and manufacturing number identify whose device it came from. Each field
 * is tagged with the column it pairs with. The class is plain state with getters and setters.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 故障数据表.
 */
@Table("tbl_faultinfo")
public class FaultInfo {

    @Column("User")
    private String user;
    @Column("Mfg_no")
    private String mfgNo;
    @Column("faultCode")
    private int faultCode;
    @Column("faultsubCode")
    private int faultSubCode;
    /**
     * Stored in the column "Nowflr", not under the field name floor.
     */
    @Column("Nowflr")
    private int floor;
    /**
     * speed is a String while the other state fields are ints, so it is stored as given without
     * numeric conversion.
     */
    @Column("Speed")
    private String speed;
    @Column("Door")
    private int door;
    @Column("Lock")
    private int lock;
    @Column("Load")
    private int load;
    /**
     * mode pairs with the column "Servermode".
     */
    @Column("Servermode")
    private int mode;
    @Column("faultDate")
    private String faultDate;
    @Column("readDate")
    private String readDate;

    public FaultInfo() {
    }

    /**
     * Twelve positional parameters, with runs of same-typed ones (faultCode, faultSubCode, floor,
     * then door, lock, load, mode). A swapped pair compiles silently, so keep this exact order
     * when calling.
     */
    public FaultInfo(String user, String mfgNo, int faultCode, int faultSubCode, int floor,
                     String speed, int door, int lock, int load, int mode, String faultDate,
                     String readDate) {

        this.user = user;
        this.mfgNo = mfgNo;
        this.faultCode = faultCode;
        this.faultSubCode = faultSubCode;
        this.floor = floor;
        this.speed = speed;
        this.door = door;
        this.lock = lock;
        this.load = load;
        this.mode = mode;
        this.faultDate = faultDate;
        this.readDate = readDate;
    }

    public int getDoor() {
        return door;
    }

    public int getFaultCode() {
        return faultCode;
    }

    public String getFaultDate() {
        return faultDate;
    }

    public int getFaultSubCode() {
        return faultSubCode;
    }

    public int getFloor() {
        return floor;
    }

    public int getLoad() {
        return load;
    }

    public int getLock() {
        return lock;
    }

    public String getMfgNo() {
        return mfgNo;
    }

    public int getMode() {
        return mode;
    }

    public String getReadDate() {
        return readDate;
    }

    public String getSpeed() {
        return speed;
    }

    public String getUser() {
        return user;
    }

    public void setDoor(int door) {
        this.door = door;
    }

    public void setFaultCode(int faultCode) {
        this.faultCode = faultCode;
    }

    public void setFaultDate(String faultDate) {
        this.faultDate = faultDate;
    }

    public void setFaultSubCode(int faultSubCode) {
        this.faultSubCode = faultSubCode;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public void setMfgNo(String mfgNo) {
        this.mfgNo = mfgNo;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Prints every field; the String fields are wrapped in single quotes and the ints are not, so
     * a null String prints as 'null'.
     */
    @Override
    public String toString() {
        return "FaultInfo{" + "user='" + user + '\'' + ", mfgNo='" + mfgNo + '\'' + ", faultCode=" +
               faultCode + ", faultSubCode=" + faultSubCode + ", floor=" + floor + ", speed='" + speed +
               '\'' + ", door=" + door + ", lock=" + lock + ", load=" + load + ", mode=" + mode +
               ", faultDate='" + faultDate + '\'' + ", readDate='" + readDate + '\'' + '}';
    }
}

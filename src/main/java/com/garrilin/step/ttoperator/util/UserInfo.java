/*
 * Carries one user's record as strings (name, password, device id, group, a date, a count and an
 * authority level), with a getter and a setter for each field. Only the authority level is
 * converted, to an int, when it is read.
 */
package com.garrilin.step.ttoperator.util;

public class UserInfo {

    private String User;
    private String Password;
    private String deviceId;
    private String Group;
    private String sdate;
    private String Cnt;
    private String Authlevel;

    public UserInfo(String user, String password, String deviceId, String group, String sdate, String cnt, String authlevel) {
        User = user;
        Password = password;
        this.deviceId = deviceId;
        Group = group;
        this.sdate = sdate;
        Cnt = cnt;
        Authlevel = authlevel;
    }

    public String getUser() {
        return User;
    }

    public String getPassword() {
        return Password;
    }

    public String getGroup() {
        return Group;
    }

    public String getSdate() {
        return sdate;
    }

    public String getCnt() {
        return Cnt;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Parses the stored text on each call. A null or non-numeric value is logged and falls back to
     * 1, so callers always get an int. For example, "3" gives 3 and "x" gives 1.
     */
    public int getAuthlevel() {
        int authlevel = 1;
        try{
            authlevel = Integer.parseInt(Authlevel);
        }catch (Exception e){
            e.printStackTrace();
        }
        return authlevel;
    }

    public void setUser(String user) {
        User = user;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroup(String group) {
        Group = group;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public void setCnt(String cnt) {
        Cnt = cnt;
    }

    /**
     * Stores the raw string unchecked, so a bad value only shows up later as the fallback of 1 in
     * getAuthlevel.
     */
    public void setAuthlevel(String authlevel) {
        Authlevel = authlevel;
    }
}

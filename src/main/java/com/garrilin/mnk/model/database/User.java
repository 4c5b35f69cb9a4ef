/*
 * Holds one logged-in user's record as eight fields, each tagged with @Column naming its column in
 * the tbl_mob_ctl table that @Table names. A record is built either by the eight-argument
 * constructor or by the no-argument constructor followed by setters, and is read back through the
 * matching getters. The class does no checks of its own, so empty, null or out-of-range values
 * pass through unchanged.
 */
package com.garrilin.mnk.model.database;

import db.mapper.Column;
import db.mapper.Table;

/**
 * 记录登入的用户信息
 */
@Table(value = "tbl_mob_ctl")
public class User
{
    public User() {}

    /**
     * The first three parameters are all Strings (user, password, deviceID), so a call that swaps
     * them still compiles. Arguments must follow this order, then group, expireDate, count,
     * version and authLevel.
     */
    public User(String user, String password, String deviceID, int group, String expireDate, int count, String version, int authLevel)
    {
        this.user = user;
        this.password = password;
        this.deviceID = deviceID;
        this.group = group;
        this.expireDate = expireDate;
        this.count = count;
        this.version = version;
        this.authLevel = authLevel;
    }

    @Column(value = "User")
    private String user;//用户名
    /**
     * Only Password and deviceId give a column length, 100 each; the other columns leave it unset.
     */
    @Column(value = "Password", length = 100)
    private String password;//密码
    @Column(value = "deviceId", length = 100)
    private String deviceID;//登录机器ID
    @Column(value = "Group")
    private int group;//组
    /**
     * The cutoff date is held as a plain String, so this class neither parses nor compares it, and
     * any date logic works on whatever text the column holds.
     */
    @Column(value = "sdate")
    private String expireDate;//用户允许操作的截至日期
    /**
     * Column Cnt; like the other int fields it is 0 after the no-argument constructor until it is
     * set.
     */
    @Column(value = "Cnt")
    private int count;
    @Column(value = "Version")
    private String version;//程序版本
    @Column(value = "Authlevel")
    private int authLevel;//登录权限

    public int getAuthLevel()
    {
        return authLevel;
    }

    public int getCount()
    {
        return count;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public String getExpireDate()
    {
        return expireDate;
    }

    public int getGroup()
    {
        return group;
    }

    public String getPassword()
    {
        return password;
    }

    public String getUser()
    {
        return user;
    }

    public String getVersion()
    {
        return version;
    }

    public void setAuthLevel(int authLevel)
    {
        this.authLevel = authLevel;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    public void setExpireDate(String expireDate)
    {
        this.expireDate = expireDate;
    }

    public void setGroup(int group)
    {
        this.group = group;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Single quotes wrap the String fields while ints print bare, so a null user prints as
     * user='null', which looks the same as the text null.
     */
    @Override
    public String toString()
    {
        return "User{" + "user='" + user + '\'' + ", password='" + password + '\'' + ", deviceID='" + deviceID + '\'' + ", group=" + group + ", expireDate='" + expireDate + '\'' + ", count=" + count + ", version='" + version + '\'' + ", authLevel=" + authLevel + '}';
    }
}

/*
 * Holds a user's record as twelve string fields, each with a getter and a setter. Nothing is
 * parsed or checked, so every value is stored and returned exactly as given.
 */
package com.garrilin.smart.utils;

import android.content.Context;

public class UserUtil {

    /**
     * Every field stays null until its setter is called, and each getter returns null until then.
     */
    private String auth;
    private String employee_no;
    private String auth_level;
    private String sdate;
    private String cnt;
    private String olm_group;
    private String sim;
    private String limit_num;
    private String imei;
    private String imsi;
    private String version;
    private String remind_time;

    /**
     * Always returns null and never reads the Context, so callers must handle a null result.
     */
    public static UserUtil getUserInfo(Context mContext){
        UserUtil target=null;

        return target;
    }

    public String getAuth() {
        return auth;
    }

    public String getEmployee_no() {
        return employee_no;
    }

    public String getAuth_level() {
        return auth_level;
    }

    public String getSdate() {
        return sdate;
    }

    public String getCnt() {
        return cnt;
    }

    public String getOlm_group() {
        return olm_group;
    }

    public String getSim() {
        return sim;
    }

    public String getLimit_num() {
        return limit_num;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    public String getVersion() {
        return version;
    }

    public String getRemind_time() {
        return remind_time;
    }

    /**
     * Each setter overwrites its field with the given value, null included, with no validation or
     * conversion.
     */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setEmployee_no(String employee_no) {
        this.employee_no = employee_no;
    }

    public void setAuth_level(String auth_level) {
        this.auth_level = auth_level;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public void setCnt(String cnt) {
        this.cnt = cnt;
    }

    public void setOlm_group(String olm_group) {
        this.olm_group = olm_group;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public void setLimit_num(String limit_num) {
        this.limit_num = limit_num;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRemind_time(String remind_time) {
        this.remind_time = remind_time;
    }


}

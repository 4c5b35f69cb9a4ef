/*
 * Holds one fault record as six strings: a fault code, a floor, a speed, a load, a date and a
 * sub-code. None of them is parsed or checked here.
 */
package com.garrilin.step.model.bean;

public class FaultInfo {
    private String faultCode;
    private String NowFlr;
    private String Speed;
    private String Load;
    private String faultDate;
    private String subCode;

    /**
     * The parameters are lower-case, so the capitalized fields NowFlr, Speed and Load are assigned
     * without this. The other three share their parameter's name and need it.
     */
    public FaultInfo(String faultCode, String nowFlr, String speed, String load, String faultDate, String subCode) {
        this.faultCode = faultCode;
        NowFlr = nowFlr;
        Speed = speed;
        Load = load;
        this.faultDate = faultDate;
        this.subCode = subCode;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultDate() {
        return faultDate;
    }

    public String getLoad() {
        return Load;
    }

    public String getNowFlr() {
        return NowFlr;
    }

    public String getSpeed() {
        return Speed;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public void setFaultDate(String faultDate) {
        this.faultDate = faultDate;
    }

    public void setLoad(String load) {
        Load = load;
    }

    public void setNowFlr(String nowFlr) {
        NowFlr = nowFlr;
    }

    public void setSpeed(String speed) {
        Speed = speed;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }
}

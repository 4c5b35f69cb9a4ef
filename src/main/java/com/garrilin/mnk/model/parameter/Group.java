/*
 * Describes one parameter group read from JSON: its id, code, name and description, its visibility
 * and privilege type, a pwdAddr number, and a function switch with its description and value.
 * Eleven of its fields are bound to JSON keys through annotated getter and setter pairs.
 * funcSwitchWork, readable and writeable have no annotation and use plain is-getters and setters.
 * Booleans default to false and longs to 0 until set.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Group
{

    private String code;
    private String devDesc;
    private boolean funcSwitch;
    private String funcSwitchDesc;
    private long funcSwitchValue;
    private boolean funcSwitchWork;
    private String id;
    /**
     * The field keeps the is prefix, and its accessors getIsVisible and setIsVisible bind it to
     * the key isVisible.
     */
    private boolean isVisible;
    private String name;
    private long operation;
    /**
     * privilegeType and pwdAddr are longs, so each is 0 until set or read from JSON.
     */
    private long privilegeType;
    private long pwdAddr;
    private boolean readable;
    private boolean writeable;

    @JsonProperty("code")
    public String getCode()
    {
        return code;
    }

    @JsonProperty("devDesc")
    public String getDevDesc()
    {
        return devDesc;
    }

    /**
     * funcSwitch is a boolean, yet its getter uses the get prefix, and the annotation fixes the
     * key as funcSwitch.
     */
    @JsonProperty("funcSwitch")
    public boolean getFuncSwitch()
    {
        return funcSwitch;
    }

    @JsonProperty("funcSwitchDesc")
    public String getFuncSwitchDesc()
    {
        return funcSwitchDesc;
    }

    @JsonProperty("funcSwitchValue")
    public long getFuncSwitchValue()
    {
        return funcSwitchValue;
    }

    @JsonProperty("id")
    public String getID()
    {
        return id;
    }

    @JsonProperty("isVisible")
    public boolean getIsVisible()
    {
        return isVisible;
    }

    @JsonProperty("name")
    public String getName()
    {
        return name;
    }

    @JsonProperty("operation")
    public long getOperation()
    {
        return operation;
    }

    @JsonProperty("privilegeType")
    public long getPrivilegeType()
    {
        return privilegeType;
    }

    @JsonProperty("pwdAddr")
    public long getPwdAddr()
    {
        return pwdAddr;
    }

    public boolean isFuncSwitchWork()
    {
        return funcSwitchWork;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public boolean isWriteable()
    {
        return writeable;
    }

    @JsonProperty("code")
    public void setCode(String code)
    {
        this.code = code;
    }

    @JsonProperty("devDesc")
    public void setDevDesc(String devDesc)
    {
        this.devDesc = devDesc;
    }

    @JsonProperty("funcSwitch")
    public void setFuncSwitch(boolean funcSwitch)
    {
        this.funcSwitch = funcSwitch;
    }

    @JsonProperty("funcSwitchDesc")
    public void setFuncSwitchDesc(String funcSwitchDesc)
    {
        this.funcSwitchDesc = funcSwitchDesc;
    }

    @JsonProperty("funcSwitchValue")
    public void setFuncSwitchValue(long funcSwitchValue)
    {
        this.funcSwitchValue = funcSwitchValue;
    }

    public void setFuncSwitchWork(boolean funcSwitchWork)
    {
        this.funcSwitchWork = funcSwitchWork;
    }

    @JsonProperty("id")
    public void setID(String id)
    {
        this.id = id;
    }

    @JsonProperty("isVisible")
    public void setIsVisible(boolean isVisible)
    {
        this.isVisible = isVisible;
    }

    @JsonProperty("name")
    public void setName(String name)
    {
        this.name = name;
    }

    @JsonProperty("operation")
    public void setOperation(long operation)
    {
        this.operation = operation;
    }

    @JsonProperty("privilegeType")
    public void setPrivilegeType(long privilegeType)
    {
        this.privilegeType = privilegeType;
    }

    @JsonProperty("pwdAddr")
    public void setPwdAddr(long pwdAddr)
    {
        this.pwdAddr = pwdAddr;
    }

    /**
     * readable and writeable are separate flags; setting one leaves the other as it was.
     */
    public void setReadable(boolean readable)
    {
        this.readable = readable;
    }

    public void setWriteable(boolean writeable)
    {
        this.writeable = writeable;
    }

}

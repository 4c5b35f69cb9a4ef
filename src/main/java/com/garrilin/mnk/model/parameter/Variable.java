/*
 * Describes one device parameter in two layers. Most fields are configuration bound to explicit
 * JSON keys through @JsonProperty accessor pairs. A second group carries no @JsonProperty and
 * holds device-side state and the option list: rawValue, rawDefaultValue, the isRead flag,
 * readable, writeable and options. setRawValue stores a device reading and marks the parameter
 * read. getPrecisionRawValue and getPrecisionRawDefaultValue pass those raw ints together with
 * precision to NumberUtils2.scaleToString. Setters store their arguments as given, and no method
 * here relates one field to another except through those two paths.
 */
package com.garrilin.mnk.model.parameter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garrilin.mnk.tools.NumberUtils2;

import java.util.List;

public class Variable {

    /**
     * The two address fields are independent longs that are taken straight from the JSON.
     */
    private long addrB;
    private long address;
    private String alias;
    /**
     * A stored flag only; setRawDefaultValue and the getters here do not consult it.
     */
    private boolean allowResetDefault;
    private String code;
    private String codeAlias;
    private long dataParser;
    private long dataType;
    /**
     * Kept as the text from the JSON. The int field rawDefaultValue is separate, and neither
     * setter updates the other.
     */
    private String defaultValue;
    private String devDesc;
    private long editType;
    private String editorDefaultID;
    private long effectiveType;
    /**
     * Taken from the JSON key export; like the import flag below, it is only stored and returned.
     */
    private boolean export;
    private String highShow;
    /**
     * These three longs sit beside the highShow string. They are separate fields, and nothing here
     * relates them to one another or to highShow.
     */
    private long highShowFloorDefault;
    private long highShowFloorMax;
    private long highShowFloorMin;
    private String id;
    private String instruction;
    private boolean isMaxBinded;
    private boolean isMinBinded;
    private boolean isMotorVariable;
    private boolean isVisible;
    /**
     * Only setRawValue assigns this, and it assigns true. No method in this class resets it, so
     * once a reading is stored the parameter stays marked as read.
     */
    private boolean isRead;
    private String lowShow;
    /**
     * The bounds stay as strings; nothing here parses them or compares rawValue against them.
     */
    private String maximumValue;
    private String middleShow;
    private String minimumValue;
    private long modifiedType;
    private String name;
    private long operation;
    private String paramVersion;
    /**
     * Applied to the raw ints only inside the getPrecision methods; getRawValue and
     * getRawDefaultValue return the unscaled numbers.
     */
    private double precision;
    /**
     * Kept as the JSON string. The readable and writeable booleans below are not derived from it
     * in this class.
     */
    private String privilege;
    private String resourceDefaultID;
    private long resourceDefaultValue;
    private String resourceID;
    private long showType;
    private long storageType;
    private String unit;
    private boolean variableImport;
    /**
     * These two are set independently, so a parameter can be readable, writeable, both or neither.
     */
    private boolean readable;
    private boolean writeable;
    /**
     * The raw device numbers are int, unlike the long fields loaded from the JSON, so they hold
     * only 32-bit values.
     */
    private int rawValue;
    private int rawDefaultValue;
    private List<Option> options;

    @JsonProperty("addrB")
    public long getAddrB() {
        return addrB;
    }

    @JsonProperty("address")
    public long getAddress() {
        return address;
    }

    @JsonProperty("alias")
    public String getAlias() {
        return alias;
    }

    @JsonProperty("allowResetDefault")
    public boolean getAllowResetDefault() {
        return allowResetDefault;
    }

    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    @JsonProperty("codeAlias")
    public String getCodeAlias() {
        return codeAlias;
    }

    @JsonProperty("dataParser")
    public long getDataParser() {
        return dataParser;
    }

    @JsonProperty("dataType")
    public long getDataType() {
        return dataType;
    }

    @JsonProperty("defaultValue")
    public String getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty("devDesc")
    public String getDevDesc() {
        return devDesc;
    }

    @JsonProperty("editType")
    public long getEditType() {
        return editType;
    }

    /**
     * The JSON key ends in Id while the Java name ends in ID. The annotation keeps them matched,
     * and resourceDefaultId and resourceId work the same way.
     */
    @JsonProperty("editorDefaultId")
    public String getEditorDefaultID() {
        return editorDefaultID;
    }

    @JsonProperty("effectiveType")
    public long getEffectiveType() {
        return effectiveType;
    }

    @JsonProperty("export")
    public boolean getExport() {
        return export;
    }

    @JsonProperty("highShow")
    public String getHighShow() {
        return highShow;
    }

    @JsonProperty("highShowFloorDefault")
    public long getHighShowFloorDefault() {
        return highShowFloorDefault;
    }

    @JsonProperty("highShowFloorMax")
    public long getHighShowFloorMax() {
        return highShowFloorMax;
    }

    @JsonProperty("highShowFloorMin")
    public long getHighShowFloorMin() {
        return highShowFloorMin;
    }

    @JsonProperty("id")
    public String getID() {
        return id;
    }

    @JsonProperty("instruction")
    public String getInstruction() {
        return instruction;
    }

    /**
     * 是否绑定最大值参数
     */
    @JsonProperty("isMaxBinded")
    public boolean getIsMaxBinded() {
        return isMaxBinded;
    }

    /**
     * 是否绑定最小值参数
     */
    @JsonProperty("isMinBinded")
    public boolean getIsMinBinded() {
        return isMinBinded;
    }

    /**
     * 是否是电机参数
     */
    @JsonProperty("isMotorVariable")
    public boolean getIsMotorVariable() {
        return isMotorVariable;
    }

    /**
     * Bound to the key isVisible, so a missing key leaves the parameter not visible (false).
     */
    @JsonProperty("isVisible")
    public boolean getIsVisible() {
        return isVisible;
    }

    @JsonProperty("lowShow")
    public String getLowShow() {
        return lowShow;
    }

    /**
     * 最大数值
     */
    @JsonProperty("maximumValue")
    public String getMaximumValue() {
        return maximumValue;
    }

    @JsonProperty("middleShow")
    public String getMiddleShow() {
        return middleShow;
    }

    /**
     * 最小数值
     */
    @JsonProperty("minimumValue")
    public String getMinimumValue() {
        return minimumValue;
    }

    @JsonProperty("modifiedType")
    public long getModifiedType() {
        return modifiedType;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("operation")
    public long getOperation() {
        return operation;
    }

    /**
	 * @return the options
	 */
    public List<Option> getOptions() {
        return options;
    }

    @JsonProperty("paramVersion")
    public String getParamVersion() {
        return paramVersion;
    }

    /**
     * A missing key gives 0.0, and that value is then passed to the scaling getters as is.
     */
    @JsonProperty("precision")
    public double getPrecision() {
        return precision;
    }

    /**
	 * 结合精度返回真实的默认值。
	 */
    public String getPrecisionRawDefaultValue() {
        // Scaling is delegated to NumberUtils2.scaleToString with the int default and the
        // precision field. rawDefaultValue stays 0 until setRawDefaultValue is called.
        return NumberUtils2.scaleToString(rawDefaultValue, precision);
    }

    /**
	 * 结合精度返回真实的设备值。
	 */
    public String getPrecisionRawValue() {
        // Before setRawValue runs, this scales the int default of 0. Check isRead first to tell a
        // real reading from that default.
        return NumberUtils2.scaleToString(rawValue, precision);
    }

    @JsonProperty("privilege")
    public String getPrivilege() {
        return privilege;
    }

    /**
	 * 没有结合精度的原始默认值
	 */
    public int getRawDefaultValue() {
        return rawDefaultValue;
    }

    /**
	 * 没有结合精度的从设备读出来的原始数据
	 */
    public int getRawValue() {
        return rawValue;
    }

    @JsonProperty("resourceDefaultId")
    public String getResourceDefaultID() {
        return resourceDefaultID;
    }

    /**
     * A long that is separate from both defaultValue and rawDefaultValue; none of the three
     * setters updates the others.
     */
    @JsonProperty("resourceDefaultValue")
    public long getResourceDefaultValue() {
        return resourceDefaultValue;
    }

    @JsonProperty("resourceId")
    public String getResourceID() {
        return resourceID;
    }

    @JsonProperty("showType")
    public long getShowType() {
        return showType;
    }

    @JsonProperty("storageType")
    public long getStorageType() {
        return storageType;
    }

    @JsonProperty("unit")
    public String getUnit() {
        return unit;
    }

    /**
     * The field is named variableImport because import is a Java keyword, and the annotation maps
     * it back to the JSON key import.
     */
    @JsonProperty("import")
    public boolean getVariableImport() {
        return variableImport;
    }

    /**
	 * 该参数是否已经被读取了，也就是设备值是否正规
	 */
    public boolean isRead() {
        return isRead;
    }

    /**
	 * 操作权限：该参数是否可读，与写权限独立
	 */
    public boolean isReadable() {
        return readable;
    }

    /**
	 * 操作权限：该参数是否可写，与读权限独立
	 */
    public boolean isWriteable() {
        return writeable;
    }

    @JsonProperty("addrB")
    public void setAddrB(long value) {
        this.addrB = value;
    }

    @JsonProperty("address")
    public void setAddress(long value) {
        this.address = value;
    }

    @JsonProperty("alias")
    public void setAlias(String value) {
        this.alias = value;
    }

    @JsonProperty("allowResetDefault")
    public void setAllowResetDefault(boolean value) {
        this.allowResetDefault = value;
    }

    @JsonProperty("code")
    public void setCode(String value) {
        this.code = value;
    }

    @JsonProperty("codeAlias")
    public void setCodeAlias(String value) {
        this.codeAlias = value;
    }

    @JsonProperty("dataParser")
    public void setDataParser(long value) {
        this.dataParser = value;
    }

    @JsonProperty("dataType")
    public void setDataType(long value) {
        this.dataType = value;
    }

    @JsonProperty("defaultValue")
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    @JsonProperty("devDesc")
    public void setDevDesc(String value) {
        this.devDesc = value;
    }

    @JsonProperty("editType")
    public void setEditType(long value) {
        this.editType = value;
    }

    @JsonProperty("editorDefaultId")
    public void setEditorDefaultID(String value) {
        this.editorDefaultID = value;
    }

    @JsonProperty("effectiveType")
    public void setEffectiveType(long value) {
        this.effectiveType = value;
    }

    @JsonProperty("export")
    public void setExport(boolean value) {
        this.export = value;
    }

    @JsonProperty("highShow")
    public void setHighShow(String value) {
        this.highShow = value;
    }

    @JsonProperty("highShowFloorDefault")
    public void setHighShowFloorDefault(long value) {
        this.highShowFloorDefault = value;
    }

    @JsonProperty("highShowFloorMax")
    public void setHighShowFloorMax(long value) {
        this.highShowFloorMax = value;
    }

    @JsonProperty("highShowFloorMin")
    public void setHighShowFloorMin(long value) {
        this.highShowFloorMin = value;
    }

    @JsonProperty("id")
    public void setID(String value) {
        this.id = value;
    }

    @JsonProperty("instruction")
    public void setInstruction(String value) {
        this.instruction = value;
    }

    @JsonProperty("isMaxBinded")
    public void setIsMaxBinded(boolean value) {
        this.isMaxBinded = value;
    }

    @JsonProperty("isMinBinded")
    public void setIsMinBinded(boolean value) {
        this.isMinBinded = value;
    }

    @JsonProperty("isMotorVariable")
    public void setIsMotorVariable(boolean value) {
        this.isMotorVariable = value;
    }

    @JsonProperty("isVisible")
    public void setIsVisible(boolean value) {
        this.isVisible = value;
    }

    @JsonProperty("lowShow")
    public void setLowShow(String value) {
        this.lowShow = value;
    }

    /**
	 * 最大数值
	 */
    @JsonProperty("maximumValue")
    public void setMaximumValue(String value) {
        this.maximumValue = value;
    }

    @JsonProperty("middleShow")
    public void setMiddleShow(String value) {
        this.middleShow = value;
    }

    /**
	 * 最小数值
	 */
    @JsonProperty("minimumValue")
    public void setMinimumValue(String value) {
        this.minimumValue = value;
    }

    @JsonProperty("modifiedType")
    public void setModifiedType(long value) {
        this.modifiedType = value;
    }

    @JsonProperty("name")
    public void setName(String value) {
        this.name = value;
    }

    @JsonProperty("operation")
    public void setOperation(long value) {
        this.operation = value;
    }

    /**
	 * @param options
	 *            the options to set
	 */
    public void setOptions(List<Option> options) {
        // Keeps the caller's list reference, so later changes to that list show through
        // getOptions.
        this.options = options;
    }

    @JsonProperty("paramVersion")
    public void setParamVersion(String value) {
        this.paramVersion = value;
    }

    @JsonProperty("precision")
    public void setPrecision(double value) {
        // Changing precision after a read changes what getPrecisionRawValue returns, because
        // scaling happens on each call rather than when the value is stored.
        this.precision = value;
    }

    @JsonProperty("privilege")
    public void setPrivilege(String value) {
        this.privilege = value;
    }

    /**
	 * 该变量的原始默认值，注意：该值没有结合上精度的。
	 */
    public void setRawDefaultValue(int rawDefaultValue) {
        // Unlike setRawValue, this leaves isRead unchanged.
        this.rawDefaultValue = rawDefaultValue;
    }

    /**
	 * 从设备读到的原始数据，设置后会自动更新参数的读取状态（true）。
	 * 注意：该值没有结合上精度的。
	 */
    public void setRawValue(int rawValue) {
        this.rawValue = rawValue;
        // The flag is set even when the new value equals the previous reading or 0, so it records
        // that a read happened, not that the value changed.
        isRead = true;
    }

    /**
	 * @param readable
	 *            the readable to set
	 */
    public void setReadable(boolean readable) {
        // Has no @JsonProperty; readable and writeable are set separately, and neither setter
        // touches the other.
        this.readable = readable;
    }

    @JsonProperty("resourceDefaultId")
    public void setResourceDefaultID(String value) {
        this.resourceDefaultID = value;
    }

    @JsonProperty("resourceDefaultValue")
    public void setResourceDefaultValue(long value) {
        this.resourceDefaultValue = value;
    }

    @JsonProperty("resourceId")
    public void setResourceID(String value) {
        this.resourceID = value;
    }

    @JsonProperty("showType")
    public void setShowType(long value) {
        this.showType = value;
    }

    @JsonProperty("storageType")
    public void setStorageType(long value) {
        this.storageType = value;
    }

    @JsonProperty("unit")
    public void setUnit(String value) {
        this.unit = value;
    }

    @JsonProperty("import")
    public void setVariableImport(boolean value) {
        this.variableImport = value;
    }

    /**
	 * @param writeable
	 *            the writeable to set
	 */
    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }
}

package app.model;

/**
 * One parameter row: its name, system (default) value, current value, unit and flag.
 */
public class ParamItem {
    private final String name;
    private final String systemValue;
    private final String currentValue;
    private final String unit;
    private final String flag;

    public ParamItem(String name, String systemValue, String currentValue, String unit, String flag) {
        this.name = name;
        this.systemValue = systemValue;
        this.currentValue = currentValue;
        this.unit = unit;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public String getSystemValue() {
        return systemValue;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getUnit() {
        return unit;
    }

    public String getFlag() {
        return flag;
    }
}

package com.garrilin.step.ttoperator.event;

/**
 * One bit of a bit-coded parameter: its label and whether it is set.
 */
public class ParameterBitBean {
    private String bitText;
    private boolean checked;

    public ParameterBitBean(String bitText, boolean checked) {
        this.bitText = bitText;
        this.checked = checked;
    }

    public String getBitText() {
        return bitText;
    }

    public void setBitText(String bitText) {
        this.bitText = bitText;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Checked when bit bitIndex of value is set. */
    public void calculateCheck(int value, int bitIndex) {
        checked = ((value >> bitIndex) & 1) == 1;
    }
}

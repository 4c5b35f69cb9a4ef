package com.garrilin.mnk.program.core.model;

/**
 * Version of the controller's boot loader (major, minor, variant). A firmware image names the one
 * it is built for; variant 0 in the image accepts any variant.
 */
public class BaudSettings {
    private final int major;
    private final int minor;
    private final int variant;

    public BaudSettings(int major, int minor, int variant) {
        this.major = major;
        this.minor = minor;
        this.variant = variant;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getVariant() {
        return variant;
    }
}

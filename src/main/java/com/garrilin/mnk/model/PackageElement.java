package com.garrilin.mnk.model;

/**
 * One entry of a parameter package: the value to write at a register address.
 */
public class PackageElement {
    public int address;
    public int value;

    public PackageElement(int address, int value) {
        this.address = address;
        this.value = value;
    }
}

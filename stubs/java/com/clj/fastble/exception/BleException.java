/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: only what BleService uses.
 */
package com.clj.fastble.exception;

public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

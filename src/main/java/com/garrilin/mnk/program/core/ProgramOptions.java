package com.garrilin.mnk.program.core;

import com.garrilin.mnk.program.Constants;

/**
 * Settings of one programming run: the firmware image, the controller's station address, the
 * default timeout and retries, and the serial speed to program at.
 */
public class ProgramOptions {
    private byte[] binResource;
    private int station;
    private int timeout;
    private int retryCount;
    private Constants.BaudRate baudRate;

    private ProgramOptions() {
    }

    public byte[] getBinResource() {
        return binResource;
    }

    public int getStation() {
        return station;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Constants.BaudRate getBaudRate() {
        return baudRate;
    }

    public static class Builder {
        private final ProgramOptions options = new ProgramOptions();

        public Builder setBinResource(byte[] binResource) {
            options.binResource = binResource;
            return this;
        }

        public Builder setStation(int station) {
            options.station = station;
            return this;
        }

        public Builder setTimeout(int timeout) {
            options.timeout = timeout;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            options.retryCount = retryCount;
            return this;
        }

        public Builder setBaudRate(Constants.BaudRate baudRate) {
            options.baudRate = baudRate;
            return this;
        }

        public ProgramOptions build() {
            return options;
        }
    }
}

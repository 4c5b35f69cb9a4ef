package com.garrilin.mnk.program;

/**
 * Constants of the serial link and the programming protocol.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Serial speeds of the adapter's UART (data in bit/s). ADAPTIVE keeps the current speed while
     * programming.
     */
    public enum BaudRate {
        B1152(115200),
        B576(57600),
        B384(38400),
        B192(19200),
        B96(9600),
        ADAPTIVE(0);

        public final int data;

        BaudRate(int data) {
            this.data = data;
        }
    }
}

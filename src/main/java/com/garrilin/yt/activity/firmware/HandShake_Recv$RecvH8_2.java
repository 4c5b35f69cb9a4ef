package com.garrilin.yt.activity.firmware;

/**
 * T1 returns five bytes, and T2 to T6 each return the single byte 6. Every call builds a new
 * array, so callers cannot alter the constants.
 */
public enum HandShake_Recv$RecvH8_2 {
    T1 {
        public byte[] getbyte() {
            return new byte[]{(byte) 55, (byte) 2, (byte) 0, (byte) -128, (byte) 71};
        }
    }, T2 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T3 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T4 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T5 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T6 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    };

    public abstract byte[] getbyte();
}

package com.garrilin.yt.activity.firmware;

/**
 * T1 returns five bytes, and T2 and T3 the single byte 6, each as a new array.
 */
public enum HandShake_Recv$RecvH8_3 {
    T1 {
        public byte[] getbyte() {
            return new byte[]{(byte) 95, (byte) 2, (byte) 3, (byte) 0, (byte) -100};
        }
    }, T2 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T3 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    };

    public abstract byte[] getbyte();
}

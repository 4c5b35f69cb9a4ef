package com.garrilin.yt.activity.firmware;

public enum HandShake_Recv$RecvH8_1 {
    T1 {
        public byte[] getbyte() {
            return new byte[]{'\u0000'};
        }
    }, T2 {
        public byte[] getbyte() {
            return new byte[]{-86};
        }
    }, T3 {
        public byte[] getbyte() {
            return new byte[]{(byte) 7};
        }
    }, T4 {
        public byte[] getbyte() {
            return new byte[]{-106};
        }
    };

    public abstract byte[] getbyte();
}

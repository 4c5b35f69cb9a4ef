package com.garrilin.yt.activity.firmware;

public enum HandShake_Recv$Recv_SH {
    T1 {
        public byte[] getbyte() {
            return new byte[]{'\u0000'};
        }
    }, T2 {
        public byte[] getbyte() {
            return new byte[]{-26};
        }
    }, T3 {
        public byte[] getbyte() {
            return new byte[]{(byte) 55, (byte) 2, (byte) 0, (byte) -128, (byte) 71};
        }
    }, T4 {
        public byte[] getbyte() {
            return new byte[]{(byte) 57, (byte) 1, (byte) 0, (byte) -58};
        }
    }, T5 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T6 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T7 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T8 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T9 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T10 {
        public byte[] getbyte() {
            return new byte[]{(byte) 95, (byte) 2, (byte) 63, (byte) 0, (byte) 96};
        }
    }, T11 {
        public byte[] getbyte() {
            return new byte[]{(byte) 95, (byte) 2, (byte) 63, (byte) 0, (byte) 96};
        }
    }, T12 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T13 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    }, T14 {
        public byte[] getbyte() {
            return new byte[]{(byte) 95, (byte) 2, (byte) 63, (byte) 0, (byte) 96};
        }
    }, T15 {
        public byte[] getbyte() {
            return new byte[]{(byte) 6};
        }
    };

    public abstract byte[] getbyte();
}

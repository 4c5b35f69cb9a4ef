package com.garrilin.yt.activity.firmware;

/**
 * The replies the boot loader must give in the H8 (RecvH8_*) and SH7132 (Recv_SH) handshakes.
 */
public class HandShake_Recv {
    public enum RecvH8_1 {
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

    /**
     * T1 returns five bytes, and T2 to T6 each return the single byte 6. Every call builds a new
     * array, so callers cannot alter the constants.
     */
    public enum RecvH8_2 {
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

    /**
     * T1 returns five bytes, and T2 and T3 the single byte 6, each as a new array.
     */
    public enum RecvH8_3 {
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

    public enum Recv_SH {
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
}

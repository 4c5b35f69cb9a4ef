package com.garrilin.smart.rw.protocol;

/**
 * Supplies fixed frames in EntFrame's layout. Each key is a one-byte write to address D7EC: 01 02
 * D7 EC 00 01, then the key byte and the XOR checksum. Each enum constant passes its key byte to
 * buildKeyFrame. Every key byte except KEY_NOR's 0xFF clears exactly one bit of 0xFF, and
 * KeyNavigator sends KEY_NOR after each press. getInitFrame returns a read of 0x11 bytes at D7D0.
 */
public abstract class YTKEY {
    public static enum KEY_VALUE {

        KEY_ESC {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xFE);
            }
        },
        KEY_UP {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xFD);
            }
        },
        KEY_DOWN {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xDF);
            }
        },
        KEY_LEFT {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xEF);
            }
        },
        KEY_RIGHT {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xBF);
            }
        },
        KEY_ENTER {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0x7F);
            }
        },
        KEY_DRC {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xFB);
            }
        },
        KEY_MODE {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xF7);
            }
        },
        KEY_NOR {
            @Override
            public byte[] getbyte() {
                return buildKeyFrame(0xFF);
            }
        };

        public abstract byte[] getbyte();
    }

    /**
     * For KEY_UP (0xFD) the checksum is 01^02^D7^EC^00^01^FD = C4. transceive expects the 6-byte
     * header echoed back in a 7-byte reply.
     */
    private static byte[] buildKeyFrame(int keyValue) {
        byte[] send = new byte[8];
        int i;
        byte checksum = 0;
        send[0] = 0x01;
        send[1] = 0x02;
        send[2] = (byte) 0xD7;
        send[3] = (byte) 0xEC;
        send[4] = (byte) 0x00;
        send[5] = (byte) 0x01;
        send[6] = (byte) (keyValue & 0xff);

        for (i = 0; i < (send.length - 1); i++) {
            checksum = (byte) ((checksum ^ (send[i] & 0xff)) & 0xff);
        }
        send[send.length - 1] = (byte) (checksum & 0xff);

        return send;
    }




    public static byte[] getInitFrame() {

        // 总长度 7
        byte[] initframe = new byte[7];

        // 引导域
        initframe[0] = 0x01;

        // 命令
        initframe[1] = 0x01;

        // P1 P2
        initframe[2] = (byte) 0xD7;
        initframe[3] = (byte) 0xD0;

        // P3 P4
        initframe[4] = (byte) 0x00;
        initframe[5] = (byte) 0x11;

        // 0x16 is the XOR of the six preceding bytes: 01^01^D7^D0^00^11.
        initframe[6] = (byte) 0x16;

        return initframe;
    }
}

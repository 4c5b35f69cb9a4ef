package com.garrilin.yt.activity.firmware;

/**
 * The bytes the host sends in the H8 (BandRateH8_*, FirmwareBurn) and SH7132 (BandRateSH,
 * HandshakeRunner) boot-mode handshakes; HandShake_Recv holds the replies they must draw. Command
 * frames carry a two's-complement sum as their last byte, as the 0x50 data frames do.
 * <p>
 * uGen2633, Genm2633 and Genw2633 are the H8S/2633 kernels the handshake uploads (micro, main and
 * write kernel). They are the maker's device code and are not in the tree: each is a placeholder of
 * zero bytes. The micro kernel has the length its frames imply (0x0796 = 15 x 128 + 22 bytes, the
 * length sent as T3 T4); the length of the other two is not known, so they are sent with a
 * placeholder length.
 */
public class HandShake_Send {

    /** H8S/2633 micro kernel (placeholder). */
    private static final byte[] MICRO_KERNEL = new byte[0x0796];
    /** Main and write kernel length (placeholder). */
    private static final int KERNEL_LENGTH = 0x0400;

    /**
     * Appends the two's-complement sum of the bytes, so that the whole frame sums to 0 (mod 256).
     */
    static byte[] frame(int... bytes) {
        byte[] out = new byte[bytes.length + 1];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) bytes[i];
            sum += bytes[i];
        }
        out[bytes.length] = (byte) -sum;
        return out;
    }

    /** New bit rate: rate/100, input clock 0.01 MHz units, two clocks and their multipliers. */
    private static byte[] bitRate(int rate, int clock, int mul1, int mul2) {
        return frame(0x3F, 0x07, (rate / 100) >> 8, (rate / 100) & 0xFF, clock >> 8, clock & 0xFF, 0x02, mul1, mul2);
    }

    /** Bit-rate match, 55 and the micro kernel's length. */
    public enum BandRateH8_1 {
        T1(new byte[]{0x00}), T2(new byte[]{0x55}),
        T3(new byte[]{(byte) (MICRO_KERNEL.length >> 8)}), T4(new byte[]{(byte) MICRO_KERNEL.length});

        private final byte[] bytes;

        BandRateH8_1(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getbyte() {
            return bytes.clone();
        }
    }

    /**
     * Programming-unit inquiry, device and clock-mode selection, new bit rate (20.00 MHz input) and
     * its confirmation, then the transition to programming/erasure.
     */
    public enum BandRateH8_2 {
        T1(new byte[]{0x27}),
        T2(frame(0x10, 0x04, '2', '6', '3', '3')),
        T3(frame(0x11, 0x01, 0x00)),
        T4_9600(bitRate(9600, 2000, 1, 1)),
        T4_19200(bitRate(19200, 2000, 1, 1)),
        T4_38400(bitRate(38400, 2000, 1, 1)),
        T5(new byte[]{0x06}),
        T6(new byte[]{0x40});

        private final byte[] bytes;

        BandRateH8_2(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getbyte() {
            return bytes.clone();
        }
    }

    /** Status inquiry, erasure selection and user-area programming selection. */
    public enum BandRateH8_3 {
        T1(new byte[]{0x4F}), T2(new byte[]{0x48}), T3(new byte[]{0x43});

        private final byte[] bytes;

        BandRateH8_3(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getbyte() {
            return bytes.clone();
        }
    }

    /**
     * SH7132 boot mode: bit-rate match, 55, inquiries, device and clock-mode selection, new bit
     * rate (10.00 MHz input, x8 and x4) and its confirmation, the transition, status, erasure
     * selection and its end, status and user-area programming selection.
     */
    public enum BandRateSH {
        T1(new byte[]{0x00}),
        T2(new byte[]{0x55}),
        T3(new byte[]{0x27}),
        T4(new byte[]{0x29}),
        T5(frame(0x10, 0x04, '7', '1', '3', '2')),
        T6(frame(0x11, 0x01, 0x00)),
        T7_9600(bitRate(9600, 1000, 8, 4)),
        T7_19200(bitRate(19200, 1000, 8, 4)),
        T7_38400(bitRate(38400, 1000, 8, 4)),
        T7_57600(bitRate(57600, 1000, 8, 4)),
        T8(new byte[]{0x06}),
        T9(new byte[]{0x40}),
        T10(new byte[]{0x4F}),
        T11(new byte[]{0x4F}),
        T12(new byte[]{0x48}),
        T13(frame(0x58, 0x01, 0xFF)),
        T14(new byte[]{0x4F}),
        T15(new byte[]{0x43});

        private final byte[] bytes;

        BandRateSH(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getbyte() {
            return bytes.clone();
        }
    }

    /**
     * The micro kernel in 16 frames: 1 to 15 hold 128 bytes each and are echoed, 16 holds the last
     * 22 bytes; 17 is the reply to 16, its echo followed by AA (transfer complete).
     */
    public static class uGen2633 {
        public static byte[] valueOf(int i) {
            if (i < 1 || i > 17) {
                return null;
            }
            int from = (Math.min(i, 16) - 1) * 128;
            int to = i < 16 ? from + 128 : MICRO_KERNEL.length;
            byte[] out = new byte[to - from + (i == 17 ? 1 : 0)];
            System.arraycopy(MICRO_KERNEL, from, out, 0, to - from);
            if (i == 17) {
                out[out.length - 1] = (byte) 0xAA;
            }
            return out;
        }
    }

    /** 1: the main kernel (length, body, sum); 2: its acknowledgement. */
    public static class Genm2633 {
        public static byte[] valueOf(int i) {
            return kernel(i);
        }
    }

    /** 1: the write kernel (length, body, sum); 2: its acknowledgement. */
    public static class Genw2633 {
        public static byte[] valueOf(int i) {
            return kernel(i);
        }
    }

    private static byte[] kernel(int i) {
        if (i == 2) {
            return new byte[]{0x06};
        }
        if (i != 1) {
            return null;
        }
        int[] bytes = new int[2 + KERNEL_LENGTH];
        bytes[0] = KERNEL_LENGTH >> 8;
        bytes[1] = KERNEL_LENGTH & 0xFF;
        return frame(bytes);
    }
}

package com.garrilin.mnk.program.tools;

/**
 * Packs a programming result into one int: the main code (10000 and up) in the high 16 bits, the
 * secondary code (a device status, or -1) as a signed value in the low 16 bits.
 */
public final class Utils {
    private Utils() {
    }

    public static int assembleResult(int main, int secondary) {
        return (main << 16) | (secondary & 0xFFFF);
    }

    public static int parseResult2Main(int result) {
        return result >>> 16;
    }

    public static int parseResult2Secondary(int result) {
        return (short) (result & 0xFFFF);
    }
}

package com.garrilin.step.tool.bind;

public class ProtoTypeConstant {
    /** The ASCII codes of the hex digits '0'…'9', 'A'…'F'. */
    public static final byte[] AsciiToHex = "0123456789ABCDEF".getBytes();
}

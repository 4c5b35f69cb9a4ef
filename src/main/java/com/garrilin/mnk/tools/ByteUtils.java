/*
 * Static byte helpers that convert between big-endian 16-bit words, ints, hex strings and version
 * text for decoding device data.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.StringUtils;

/**
 * 字节操作函数
 */
public abstract class ByteUtils {
    // 按高低字节顺序交换
    public static void swapByteOrderPairs(byte[] data) {
        // Swaps each byte pair in place. An odd trailing byte stays where it is, so {1,2,3}
        // becomes {2,1,3}.
        for (int i = 0; i < data.length / 2; i++) {
            byte temp = data[2 * i + 1];
            data[2 * i + 1] = data[2 * i];
            data[2 * i] = temp;
        }
    }

    // 字节数组转整形
    public static int bytesToInt(byte[] bytes, boolean highByteFirst) {
        // For low-byte-first input this reverses the caller's array in place, so the array passed
        // in is left reversed.
        if (!highByteFirst) {
            ArrayUtils.reverse(bytes);
        }

        int addr = 0;
        for (byte b: bytes) {
            // Accumulates big-endian, so {0x01,0x02} gives 258. With more than four bytes the
            // earliest ones are shifted out of the int.
            addr = (addr << 8) + (b & 0xff);
        }

        return addr;
    }

    // 16进制字符串转字节
    public static byte[] hexStringToBytes(String hexstring, int expectLen) {
        int totalLen = expectLen * 2;
        boolean isShorter = hexstring.length() < totalLen;
        if(isShorter) {
            // Left-pads with zeros to expectLen bytes, so "ABC" with expectLen 2 becomes "0ABC".
            // Longer input is left unchanged.
            hexstring = StringUtils.format("%0" + (totalLen - hexstring.length()) + "d", 0) + hexstring;
        }

        return ConvertUtils.hexString2Bytes(hexstring);
    }

    // 读取2字节无符号的short转成int
    public static int readUnsignedShort(byte[] data, int index) {
        // index counts 16-bit words, so word 3 reads bytes 6 and 7 big-endian. A word past the end
        // reads as 0.
        index *= 2;
        if(index + 1 >= data.length) return 0;
        return ((data[index] & 0xff) << 8) + (data[index+1] & 0xff);
    }

    // 版本号格式化
    public static String formatVersion(int v, int f, int l) {
        // Each number is split into hundreds and remainder, so 102, 1203 and 5 give
        // "V01.02-F12.03-L00.05".
        return StringUtils.format("V%02d.%02d", v / 100, v % 100)
                + StringUtils.format("-F%02d.%02d", f / 100, f % 100)
                + StringUtils.format("-L%02d.%02d", l / 100, l % 100);
    }
}

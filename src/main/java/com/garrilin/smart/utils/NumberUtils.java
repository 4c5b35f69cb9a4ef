/*
 * Converts hex or decimal strings into scaled decimal text. The digits are parsed as an int,
 * divided by a power of ten or multiplied by a factor, and rounded half-up with BigDecimal; the
 * getDecimal overloads also trim trailing zeros through deleteZero. The class also decodes signed
 * 16-bit values, byte bit strings and single bits.
 */
package com.garrilin.smart.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * 16进制转10进制，并除以10的n次方
     * @param hex 16进制
     * @param n 10的n次方  如 【[精度]：数值使用的10的多少次方*/
    public static String getDecimal(String hex, int n, int getDecimal){
        if (TextUtils.isEmpty(hex)) {
            return hex;
        }
        int intHex = Integer.valueOf(hex, 16);
        double data = intHex / Math.pow(10, n);
        BigDecimal bigDecimal = new BigDecimal(data).setScale(getDecimal, RoundingMode.HALF_UP);
        return deleteZero(String.valueOf(bigDecimal));
    }


    public static String getDecimal(String hexs, double factor, int n){
        if (TextUtils.isEmpty(hexs)) {
            return hexs;
        }
        int intHex = Integer.valueOf(hexs, 16);
        double data = intHex * factor;
        BigDecimal bigDecimal = new BigDecimal(data).setScale(n, RoundingMode.HALF_UP);
        return deleteZero(String.valueOf(bigDecimal));
    }

    public static String getDecimal(String hexs, double factor){
        if (TextUtils.isEmpty(hexs)) {
            return hexs;
        }
        int intHex = Integer.valueOf(hexs, 16);
        double data = intHex * factor;
        return deleteZero(String.valueOf(data));
    }

    /**
     * 删除末尾0
     * @param str 需要处理的数据
     * */
    public static String deleteZero(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Only text containing "." is trimmed, so "100" stays "100"; "12.500" loses one zero per
        // pass to "12.5", and "25.00" becomes "25." and then "25".
        for (int i = 0; i < str.length(); i++) {
            if (str.contains(".") && str.endsWith("0")) {
                str = str.substring(0, str.length() - 1);
                if (str.endsWith(".")) {
                    str = str.substring(0, str.length() - 1);
                }
            } else {
                break;
            }
        }

        return str;
    }

    /**
     * 直接除10的n次方
     * @param str 需要处理的数据
     * @param n 10的多少次方
     * @param decimal 保留小数
     * */
    public static String getDecimalDec(String str, int n, int decimal) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        int data1 = Integer.parseInt(str);
        double data = data1 / Math.pow(10, n);
        // No zero trimming here: "1234" with n = 2 gives "12.34" at decimal = 2 and "12.340" at
        // decimal = 3.
        BigDecimal bigDecimal = new BigDecimal(data).setScale(decimal, RoundingMode.HALF_UP);
        return String.valueOf(bigDecimal);
    }

    /**
     * 16进制转10进制，并除以10的n次方
     * @param hex 待处理的数据
     * @param x 除以多少次方
     * @param decimal 截到几位小数
     */
    public static String getDecimalHex(String hex, int x, int decimal) {
        if (TextUtils.isEmpty(hex)) {
            return hex;
        }
        int hexint = Integer.valueOf(hex, 16);
        double data = hexint / Math.pow(10, x);
        BigDecimal bigDecimal = new BigDecimal(data).setScale(decimal, RoundingMode.HALF_UP);
        return String.valueOf(bigDecimal);
    }

    /**
     * Reads the hex as a 16-bit two's-complement value: "FFFF" is 65535, above 0x7FFF, so it
     * becomes -1, and "8000" becomes -32768.
     */
    public static String getSign(String hex) {
        int i = Integer.valueOf(hex, 16);
        if(i > 0x7fff) {
            return String.valueOf(i - 0x10000);
        }
        return String.valueOf(i);
    }

    /**
     * byte转二进制字符串
     */
    public static String hexByte2Binary(String data) {
        if (data == null || data.equals("")) {
            return "00000000";
        }
        StringBuilder builder = new StringBuilder(Integer.toBinaryString(Integer.parseInt(data, 16) & 0xff));
        // Keeps only the low 8 bits, then left-pads to four digits per input character: "0A" gives
        // "1010", padded to "00001010".
        while (builder.length() < data.length() * 4) {
            builder.insert(0, "0");
        }
        return builder.toString().toUpperCase();
    }

    /**
     * 某位是否为1
     */
    public static boolean isBitV1(int n, int a) {
        if(a == 0) {
            return (n & 1) > 0;
        }
        // Shift binds tighter than &, so this tests bit a of n: n = 5 (101) gives true for a = 2
        // and false for a = 1.
        return (n >> a & 1) > 0;
    }

}

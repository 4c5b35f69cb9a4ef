/*
 * Converts between decimal text and integers scaled by a step such as 0.1, and checks how many
 * decimal places a value has. It also renders 16-bit binary and parses numbers, giving 0 on
 * failure.
 */
package com.garrilin.mnk.tools;

import android.text.TextUtils;

import java.math.BigDecimal;

// 数字工具类2
public abstract class NumberUtils2 {
    // 检测数字的小数点是否符合要求
    public static boolean isScaleValid(String str, double scale) {
        BigDecimal big = new BigDecimal(str);
        BigDecimal bscale = new BigDecimal(String.valueOf(scale));
        // The allowed places come from the step's own scale, so 0.01 allows two and "1.234" fails.
        // A step of 1 reads as "1.0", whose scale is 1, hence the override to 0.
        int checkScale = bscale.scale();
        if(scale == 1) checkScale = 0;
        return big.scale() <= checkScale;
    }

    // 将string按比例转换成整数
    public static int toScaledInt(String str, double scale) {
        BigDecimal bscale = new BigDecimal(String.valueOf(scale));
        BigDecimal number = new BigDecimal(str);
        // The quotient keeps the input's scale before rounding, so "12.3" over 0.1 gives 123, and
        // "12.35" gives 123.50, then 123.
        return number.divide(bscale, BigDecimal.ROUND_HALF_UP).intValue();
    }

    // 格式化输出double值，通过四舍五入的方式去除多余的精度
    public static String formatScaled(double d, double scale) {
        // Rounds to whole steps first, so 12.345 at step 0.01 becomes 1235, printed as "12.35".
        int v = (int)(Math.round(d/scale));
        return scaleToString(v, scale);
    }

    public static double scaleToDouble(int value, double scale) {
        // A step of 1 skips BigDecimal. Other steps multiply exactly, so 123 at 0.1 gives 12.3.
        if(scale == 1) return value;
        BigDecimal b1 = new BigDecimal(String.valueOf(scale));
        BigDecimal number = new BigDecimal(String.valueOf(value));
        return number.multiply(b1).doubleValue();
    }

    public static String scaleToString(int value, double scale) {
        if(scale == 1) return String.valueOf(value);
        BigDecimal b1 = new BigDecimal(String.valueOf(scale));
        BigDecimal number = new BigDecimal(String.valueOf(value));
        return number.multiply(b1).toString();
    }

    // 整数转换16位二进制
    public static String toBinary16String(int iValNum) {//对于负数自己转换为补码显示
        int iVal = iValNum;
        StringBuilder sb = new StringBuilder();
        // Prints the low 16 bits, most significant first: 5 gives "0000000000000101" and -1 gives
        // sixteen ones.
        for (int i = 15; i >= 0; i--) {
            int t = (iVal >> i) & 1;
            sb.append(t);
        }
        return sb.toString().trim();//toString(2)是自带转换成二进制,但是负数显示不是补码方式，，而是输出一个负数带一个-号。。。
    }

    public static double parseDoubleSafe(String str) {
        // Empty, null or unparsable text all give 0.
        if(TextUtils.isEmpty(str)) return 0.0d;
        try {
            return Double.parseDouble(str);
        }catch (NumberFormatException ne) {
            ne.printStackTrace();
            return 0.0d;
        }
    }

    public static int parseIntSafe(String str) {
        if(TextUtils.isEmpty(str)) return 0;
        try {
            return Integer.parseInt(str);
        }catch (NumberFormatException ne) {
            ne.printStackTrace();
            return 0;
        }
    }
}

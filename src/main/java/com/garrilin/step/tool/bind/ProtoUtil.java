/*
 * Helpers for a framed serial protocol that build outgoing frames, unescape and slice incoming
 * ones, test checksums, and convert between bytes, hex text, binary text and ASCII. getProto
 * builds a frame: it prefixes a 1, escapes 0x7E and 0x7D as two-byte pairs, and appends an
 * inverted-sum checksum and the 7E end byte. split reverses that escaping on received bytes. The
 * getBody variants cut a payload out of a frame by fixed leading and trailing lengths. XORCalcu,
 * isAvalite and verifyRead each test a different frame shape, and every member is static with no
 * state kept between calls.
 */
package com.garrilin.step.tool.bind;

import android.annotation.SuppressLint;

import com.garrilin.step.ttoperator.util.ByteUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProtoUtil {
    /**
     * 结束帧
     */
    public static final String ETX = "7E";

    /**
     * Uses offset 2, so the payload starts at index 3 and the last five bytes are dropped.
     */
    public static byte[] getBody(byte[] buf){
        return getBody(buf,2);
    }

    public static String getBodyAscii(byte[] buf){
        return ByteUtil.hexToAscii(getBody(buf));
    }

    /**
     * Returns hex text, not decoded ASCII: each byte becomes two uppercase digits via
     * bytesToHexString, which split relies on.
     */
    public static String hexToAscii(byte[] buf){
        return bytesToHexString(buf);
    }

    /**
     * BigDecimal(double) takes the exact binary value, then rounds half-up to three places; e.g.
     * 1.0625 becomes 1.063.
     */
    public static double parseDecimal(double v){
        BigDecimal bd = new BigDecimal(v);
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Skips 1+offset leading bytes and the last five; e.g. 20 bytes with offset 2 give the 12
     * bytes at indexes 3 to 14. A buffer too short makes the length negative, and that exception,
     * like a null buffer, yields an empty array.
     */
    public static byte[] getBody(byte[] buf,int offset){
        try {
            byte[] content = new byte[buf.length-6-offset];
            System.arraycopy(buf, 1+offset, content, 0, content.length);
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static String hexToAscii(String buf){
        StringBuilder sb = new StringBuilder();
        // Reads two characters at a time, so a trailing odd character is ignored; e.g. "4142"
        // gives "AB". Non-hex text throws NumberFormatException to the caller.
        for (int i = 0; i < buf.length()-1; i+=2) {
            int decimal = Integer.parseInt(buf.substring(i,i+2), 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    public static String getBodyAscii(byte[] buf,int offect){
        // The payload here comes from getBodyBind, which drops only the last three bytes.
        return ByteUtil.hexToAscii(getBodyBind(buf,offect));
    }

    /**
     * Same rounding as the one-argument form with a chosen scale; e.g. 2.5 with 0 places gives
     * 3.0.
     */
    public static double parseDecimal(double v,int places){
        BigDecimal bd = new BigDecimal(v);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Accepts only a 17-byte frame whose last byte equals the XOR of the first 16 and whose bytes
     * are not all zero; any other length returns false. The zero test matters because sixteen zero
     * bytes XOR to zero and would otherwise match a zero check byte.
     */
    public static boolean XORCalcu(String srcStr) {
        boolean correct = false; // 数据校验是否正确标准
        boolean byteZeroCorrect = false; // 数据内容是否为零
        // 0xFFFFFFFF marks that no byte has been seen yet; the first byte is stored as is, and
        // since every later value stays within 0 to 255 the marker cannot come back.
        int result = 0xFFFFFFFF;
        byte[] srcBytes = ByteUtil.hexStringToByte(srcStr);
        if (srcBytes.length == 17) {
            for (int i = 0; i < srcBytes.length - 1; i++) {
                byte data = srcBytes[i];
                if (result == 0xFFFFFFFF) {
                    result = ((int) data) & 0x000000FF;
                } else {
                    result = result ^ (((int) data) & 0x000000FF);
                }
            }
            if (result == (int) (srcBytes[srcBytes.length - 1] & 0xFF)) {
                correct = true;
            }

            // 判断数组是否都为空
            int ZeroCorrect = 0x00;
            for (int j = 0; j < srcBytes.length; j++) {
                ZeroCorrect |= srcBytes[j] & 0xFF;
            }
            if (ZeroCorrect == 0x00) {
                byteZeroCorrect = true;
            }
        }

        if (correct && !byteZeroCorrect) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 在第6位、第10位字符后及最后10位字符前插入空格
     */
    public static String addSpace(String str) {
        try {
            char[] strArray = str.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strArray.length; i++) {
                sb.append(strArray[i]);
                // For a 24-character string this puts spaces after indexes 5, 9 and 13, so the
                // last ten characters stand alone; when length-11 equals 5 or 9, only one space is
                // added there.
                if ((i == 5) || (i == 9) || (i == strArray.length - 11)) {
                    sb.append(" ");
                }
            }
            return sb.toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String[] adjustmentString(String src){
        // Removes all whitespace, then breaks back-to-back objects at each "}{" so each piece can
        // be tested alone; pieces lacking any of ID, X, Y or Z are dropped.
        String nullStr = src.replace("\n","").replaceAll("\\s+","");
        String s1 = nullStr.replace("}{","}\n{");
        String[] strs = s1.split("\n");
        List<String> list = new ArrayList<>();
        for (String s : strs) {
            if (s.contains("ID") && s.contains("X") && s.contains("Y") && s.contains("Z")){
                list.add(s);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * 将二进制按位取反后转为16进制
     */
    public static String binaryToHex(String buf, int StrNum) {

        StringBuilder sb = new StringBuilder();
        // Inverts each character: "1" becomes "0" and anything else becomes "1"; e.g. "00000101"
        // turns into "11111010", which is 0xFA, returned as lowercase "fa".
        for (int i = 0; i < buf.length(); i++) {
            String s = buf.substring(i, i + 1);
            if ("1".equals(s)) {
                s = "0";
            } else {
                s = "1";
            }
            sb.append(s);
        }
        // 二进制转十六进制
        BigInteger bigInteger = new BigInteger(sb.toString(), 2);
        int tem = bigInteger.intValue();
        String hexStr = Integer.toHexString(tem);
        int m = hexStr.length();
        // 位数不足时前面补0
        for (int i = m; i < StrNum; i++) {
            hexStr = "0" + hexStr;
        }
        // Pads first to StrNum digits and then to an even count, so the text always splits into
        // whole bytes.
        if (hexStr.length() % 2 != 0) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    public static byte[] byteArrJoin(byte[] srcClassArr, byte[] destClassArr) {
        byte[] desArr = new byte[srcClassArr.length + destClassArr.length];

        System.arraycopy(srcClassArr, 0, desArr, 0, srcClassArr.length);
        System.arraycopy(destClassArr, 0, desArr, srcClassArr.length, destClassArr.length);
        return desArr;
    }

    public static String bytesToHexString(byte[] src) {
        // Null gives an empty string; each byte is masked to 0 to 255 and written as two uppercase
        // digits, e.g. -1 becomes "FF".
        if (src == null) return "";
        StringBuilder stringBuilder = new StringBuilder();

        for (byte aSrc : src) {
            String hv = Integer.toHexString(aSrc & 0xFF);
            if (hv.length() == 1) {
                hv = "0" + hv;
            }
            stringBuilder.append(hv.toUpperCase());
        }

        return stringBuilder.toString();
    }

    private static byte charToByte(char c) {
        // Characters outside uppercase hex give -1; hexStringToBytes uppercases its input first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] getBodyBind(byte[] buf,int offset){
        try {
            // Like getBody but drops only the last three bytes: the payload starts at 1+offset and
            // has length-4-offset bytes, and bad lengths give an empty array.
            byte[] content = new byte[buf.length-4-offset];
            System.arraycopy(buf, 1+offset, content, 0, content.length);
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static String getOrder(byte[] buf){
        String s = "";
        try {
            // Reads the two bytes at indexes 3 and 4; a frame shorter than five bytes returns an
            // empty string.
            byte[] order = new byte[]{buf[3],buf[4]};
            s = ByteUtil.hexToAscii(order);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static byte[] getProto(List<Integer> data) {

        int XORTemp = 0x00; // 校验和初始值
        // Inserts a leading 1 into the caller's list, so the list must be mutable and is changed
        // by this call; that 1 is also counted in the checksum.
        data.add(0,1);
        List<String> lst = new ArrayList<>();
        for (Integer i : data) {
            int b = i;
            // The checksum adds the raw values before escaping, so 0x7E counts as 126 even though
            // it is sent as 7D 5E.
            XORTemp = XORTemp + b;
            if (b == 0x7E) {
                lst.add("7D5E");
            } else if (b == 0x7D) {
                lst.add("7D5D");
            } else {
                lst.add(toHexString(b,2));
            }
        }

        // Keeps the low byte of the sum and inverts its bits via eight-digit binary text. E.g.
        // data [0x10, 0x7E] becomes [1, 0x10, 0x7E] with sum 0x8F, checksum 0x70, and the frame 01
        // 10 7D 5E 70 7E.
        String Y = binaryToHex(hexToBinary(XORTemp & 0xFF, 8),2);
        if (Y.toUpperCase().equals("7E")) {
            lst.add("7D5E");
        } else {
            // The checksum byte is escaped by the same rule as the data bytes.
            if (Y.toUpperCase().equals("7D")) {
                lst.add("7D5D");
            } else {
                lst.add(Y.toUpperCase());
            }
        }

        lst.add(ETX);
        StringBuilder sb = new StringBuilder();
        for (String s : lst){
            sb.append(s);
        }
        return hexStringToBytes(sb.toString());
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input returns null rather than an empty array; an odd last character is
        // ignored.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // Each pair forms one byte from its high and low nibble; e.g. "7E" gives 0x7E.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    public static String hexToBinary(int num, int strNum){
        // Left-pads with zeros up to strNum digits but never trims; e.g. 5 with 8 gives
        // "00000101".
        String tmpStr = Integer.toBinaryString(num);
        int tmpInt = tmpStr.length();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = tmpInt; i < strNum; i++) {
            stringBuilder.append("0");
        }
        stringBuilder.append(tmpStr);
        return stringBuilder.toString();
    }

    public static boolean isAvalite(byte[] buf){
        try {
            int sum = 0;
            // Sums every byte except the last two, keeps the low byte, and checks its high and low
            // nibbles against ProtoTypeConstant.AsciiToHex entries in the final two bytes. E.g. a
            // sum of 0x13A keeps 0x3A and compares entries 3 and 10. A null buffer or one shorter
            // than two bytes fails through the caught exception.
            for (int i = 0; i < buf.length-2; i++){
                sum += buf[i] & 0xFF;
            }
            sum = sum &0xFF;
            int temp = sum / 16;
            int lastTem = sum % 16;
            if((buf[buf.length -2] == ProtoTypeConstant.AsciiToHex[temp]) && (buf[buf.length -1] == ProtoTypeConstant.AsciiToHex[lastTem])){
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String parseTime(long time,String regular){
        // A new formatter is made on each call and uses the default time zone and locale.
        SimpleDateFormat format = new SimpleDateFormat(regular);
        return format.format(new Date(time));
    }

    /**
     * Turns bytes into hex text, undoes the 7D 5E and 7D 5D escapes, then returns one
     * two-character string per byte; e.g. 01 7D 5E 02 gives "01", "7E", "02".
     */
    public static List<String> split(byte[] msg){
        String entruder = "7E";
        List<String> strings = new ArrayList<>();
        String format = hexToAscii(msg);
        StringBuilder unescaped = new StringBuilder();
        for (int i = 0; i + 1 < format.length(); i += 2) {
            String pair = format.substring(i, i + 2);
            // A 7D at the end, or one followed by any other pair, is kept as is.
            if ("7D".equals(pair) && i + 3 < format.length()) {
                String next = format.substring(i + 2, i + 4);
                if ("5E".equals(next)) {
                    unescaped.append(entruder);
                    i += 2;
                    continue;
                }
                if ("5D".equals(next)) {
                    unescaped.append("7D");
                    i += 2;
                    continue;
                }
            }
            unescaped.append(pair);
        }
        format = unescaped.toString();
        int start = 0,end = start+2;
        while (start < format.length()){
            strings.add(format.substring(start,end));
            end = end + 2;
            start = start + 2;
        }
        return strings;
    }

    /**
     * Pads to length digits, then to an even count, and uppercases; e.g. (5, 2) gives "05" and
     * (0x123, 2) gives "0123".
     */
    public static String toHexString(int value, int length) {
        String ms = Integer.toHexString(value);
        int m = ms.length();
        // 位数不足时前面补0
        for (int i = m; i < length; i++) {
            ms = "0" + ms;
        }
        if (ms.length() % 2 != 0) {
            ms = "0" + ms;
        }
        return ms.toUpperCase();
    }

    public static boolean verifyRead(byte[] buf){
        try {
            // Only the first and last bytes are checked; a null or empty buffer returns false
            // through the caught exception.
            return buf[0] == 0x02 && buf[buf.length -1] == 0x03;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

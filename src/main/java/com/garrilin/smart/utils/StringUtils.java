/*
 * Converts between bytes and their text forms: byte arrays to and from hexadecimal strings, hex to
 * printable ASCII and back, one byte to an 8-character bit string, and single-bit tests. The
 * methods share no state. There are two hex decoders: StringToByteArray parses each pair with
 * Integer.parseInt, while hexStr2Bytes looks up uppercase digits through toByte.
 */
package com.garrilin.smart.utils;

//16进制及字符串转换相关

public class StringUtils {
    private static final String TAG = "YT**StringUtils";


    /**
     * Each byte becomes two uppercase hex digits, high nibble first: for 0xA5, bt is 165, 165>>>4
     * is 10 giving 'A', and 165&0x0F is 5 giving '5'.
     */
    public static String ByteArrayToString(byte[] ba) {
        if (ba == null)
            return null;

        char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] hexs = new char[ba.length * 2];
        for (int i = 0; i < ba.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, keeping the shifted
            // index within 0-15.
            int bt = 0xFF & ((int) ba[i]);
            hexs[i * 2] = hexChars[bt >>> 4];
            hexs[i * 2 + 1] = hexChars[bt & 0x0F];
        }
        return new String(hexs);
    }

    /**
     * BCD码到正整数的转化，只取奇数位上的数字
     *
     * @param b 传入的字符串
     * @return 转化后的整数
     */
    public static long BCDtoInt(String b) {
        long it=0;
        // Reads every second character, starting at index 1, as one decimal digit: for "1234" it
        // takes '2' then '4' and returns 24. A non-digit there throws NumberFormatException.
        for(int i=1;i<b.length();i+=2){
            String tmp=b.substring(i,i+1);
            int m= Integer.parseInt(tmp);
            it=it*10+m;
            LogModel.i(TAG,""+i+","+m+","+it);
        }
        return it;
    }

    // 十六进制字符串转byte[]
    public static byte[] StringToByteArray(String hex)
    {
        // Spaces are removed first, so "0A 1B" decodes to {0x0A, 0x1B}. With an odd count of
        // digits the last one is dropped, and other non-hex characters throw
        // NumberFormatException.
        hex=hex.replace(" ","");

        if(hex.isEmpty())
            return null;

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) (Integer.parseInt(hex.substring(2*i, 2*i+2), 16) & 0xFF);
        }
        return bytes;
    }

    //ASCII码转换为16进制
    public static String AsciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            // Each char is written in hex without padding: 'A' gives "41", but a char below 0x10,
            // such as a tab, gives the single digit "9".
            hex.append(Integer.toHexString((int) ch).toUpperCase());
        }
        LogModel.i(TAG,""+asciiValue+","+hex);
        return hex.toString();
    }

    //16进制转换为ASCII码，不可显示的字符用*代替
    public static String hexToAscii(String hex) {
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++) {
            try {
                char ch = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                // Only letters, digits, space and period pass through; every other byte, and every
                // pair that fails to parse, becomes '*'. An odd trailing digit is ignored.
                if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == ' ' || ch == '.') {
                    ascii.append(ch);
                } else {
                    ascii.append("*");
                }
            } catch (NumberFormatException e) {
                ascii.append("*");
            }
        }
        return ascii.toString();
    }

    //字母大小写转换
    public static String change(String input) {
        char[] c = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            // Only ASCII a-z are shifted down by 32 to upper case; every other character is copied
            // unchanged.
            if (ch >= 'a' && ch <= 'z') {
                ch = (char) (ch - 32);
            }
            c[i] = ch;
        }
        return new String(c);
    }

    //字符串转byte
    public static byte[] hexStr2Bytes(String hex){
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The high nibble is shifted left 4 and ORed with the low one: "7F" gives 7<<4 | 15 =
            // 127. toByte recognises only 0-9 and uppercase A-F.
            result[i] = (byte)(toByte(achar[pos]) << 4 | toByte(achar[pos+1]));
        }
        return result;
    }

    private static int toByte(char c){
        String s = "0123456789ABCDEF";
        return s.indexOf(c);
    }

    //byte数组转换成为16进制字符串
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty input returns null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte b : src) {
            // Masking gives 0-255; values below 16 get a leading 0 so every byte takes two
            // characters, e.g. 5 becomes "05".
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * byte转二进制
     */
    public static String byteToBit(byte b) {
        // Bits are written most significant first: 0x05 gives "00000101".
        return ""
                + (int) ((b >> 7) & 0x1) + ""
                + (int) ((b >> 6) & 0x1) + ""
                + (int) ((b >> 5) & 0x1) + ""
                + (int) ((b >> 4) & 0x1) + ""
                + (int) ((b >> 3) & 0x1) + ""
                + (int) ((b >> 2) & 0x1) + ""
                + (int) ((b >> 1) & 0x1) + ""
                + (int) ((b >> 0) & 0x1);
    }

    /**
     * 判断byte的某位是1/0
     */
    public static boolean isBitV1(int data, int bit) {
        boolean strResult = false;
        // Bit 0 is the lowest bit: for data 8 (binary 1000), bit 3 is true and bits 0-2 are false.
        if (bit == 0) {
            strResult = (data & 0x01) > 0;
        } else {
            strResult = ((data >> bit) & 0x01) > 0;
        }

        return strResult;
    }

    /**
     * byte中Hex转为二进制字符串
     */
     public static String resultToBinary(String strValue) {
        int iVbyte;
        StringBuilder hopeStr;

        if (strValue == null || strValue.equals("")) {
            return "00000000";
        }
        try {
            // Only the low 8 bits are kept, then the text is left-padded with zeros to 4
            // characters per input hex digit: "A" gives "1010", "0F" gives "00001111". Null, empty
            // or unparseable input gives "00000000".
            iVbyte = Integer.parseInt(strValue, 16) & 0xFF;
            hopeStr = new StringBuilder(Integer.toBinaryString(iVbyte));
            while (hopeStr.length() < strValue.length() * 4) {
                hopeStr.insert(0, "0");
            }
            return hopeStr.toString().toUpperCase();
        } catch (NumberFormatException e) {
            return "00000000";
        }
    }

}

package com.garrilin.smart.utils;

public class CharsUtils {

    /**
     * 将十六进制转字符串
     */
    public static String convertHexToString(String hex){

        // Reads pairs of hex digits. An odd trailing digit is dropped, e.g. "414" gives "A".
        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }

        return sb.toString();
    }

    /**
     * 将字符串转十六进制
     */
    public static String convertStringToHex(String str){

        // Each char gives as many hex digits as it needs, with no padding: 'A' gives "41", '\n'
        // gives "a".
        char[] chars = str.toCharArray();
        StringBuilder hex = new StringBuilder();

        for (char aChar : chars) {
            hex.append(Integer.toHexString((int) aChar));
        }
        return hex.toString();
    }

    /**
     * 某位是否为1
     */
    public static boolean isBitV1(int n, int a) {
        // Bits are counted from 0 at the least significant end, e.g. isBitV1(5, 2) is true.
        if(a == 0) {
            return (n & 1) > 0;
        }
        return (n >> a & 1) > 0;
    }
}

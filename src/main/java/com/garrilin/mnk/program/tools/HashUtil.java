/*
 * Computes an uppercase hex MD5 of a string's UTF-8 bytes and turns a hex string back into text.
 */
package com.garrilin.mnk.program.tools;

import com.common.base.util.ConvertUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static String md5(String toBeEdit){
        byte[] input = null;
        try {
           MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            try {
                messageDigest.update(toBeEdit.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            input = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return toHexString(input);
    }
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            // Each byte gives its high nibble and then its low nibble, so 0x3A becomes "3a", and
            // the result is uppercased later.
            sb.append(Character.forDigit((aB & 0xf0) >>> 4, 16));
            sb.append(Character.forDigit(aB & 0x0f, 16));
        }
        return sb.toString().toUpperCase();
    }


    public static String decodeHex(String hexStr) {
        // No charset is passed, so the bytes are decoded with the platform default.
        return new String(ConvertUtil.hexStringToBytes(hexStr));
    }
}

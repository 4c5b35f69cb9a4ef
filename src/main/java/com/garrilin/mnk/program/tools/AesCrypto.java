/*
 * Decrypts data with AES in CBC mode and PKCS7 padding; any failure prints the stack trace and
 * returns null.
 */
package com.garrilin.mnk.program.tools;

import com.common.base.util.ByteArrayUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    private static SecretKeySpec createKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }


    public static byte[] decrypt(byte[] key, byte[] data) {
        try {
            SecretKeySpec skeySpec = createKey(key);
            // The IV is taken from the first 16 bytes of the key, so the key must be at least 16
            // bytes long.
            IvParameterSpec iv = new IvParameterSpec(ByteArrayUtil.copyOfRange(key, 0, 16));
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Encrypts and decrypts strings with AES in CBC mode, using the platform-charset bytes of the key
 * and IV strings; ciphertext passes through DataCodec in both directions, so decrypt expects input
 * in the form encrypt returns.
 */
package app.device;

import com.garrilin.smart.utils.LogModel;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher {
    public static String decrypt(String in, String key, String iv) {
        try {
            byte[] input = DataCodec.decode(in);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // init throws unless the key bytes number 16, 24 or 32 and the IV bytes number 16, and
            // that exception ends in the catch below.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(), "AES"),
                    new IvParameterSpec(iv.getBytes())
            );
            byte[] plainText = cipher.doFinal(input);
            return new String(plainText);
        } catch (Exception e) {
            LogModel.printLog("QM**AESModel", e);
        }
        // Any failure, such as a wrong key producing bad padding, is logged and becomes a null
        // result that callers must check.
        return null;
    }

    public static String encrypt(String in, String key, String iv) {
        try {
            AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, algorithmParameterSpec);
            byte[] out = cipher.doFinal(in.getBytes());
            return DataCodec.encode(out);
        } catch (Exception e) {
            LogModel.printLog("QM**AESModel", e);
        }
        return null;
    }
}

package device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sign-in password as the server keeps it (password_des): DES/ECB/PKCS5 under the first 8
 * bytes of the key, as upper-case hex.
 */
public class PasswordEncoder {
    private final String key;

    public PasswordEncoder(String key) {
        this.key = key;
    }

    public String encode(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}

package app.device;

import android.util.Base64;

/**
 * Text form of the AES cipher text exchanged with the server: Base64 without line breaks.
 */
public abstract class DataCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}

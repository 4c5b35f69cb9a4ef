/*
 * Stand-in for the maker's native library (libnative, loaded by this class on a phone), which
 * cannot be had. It decodes nothing and knows no key:
 *  - parseMOT hands the file's bytes on in the JSON form its callers read (MOTFILE, MOTMD5), with no
 *    ENCUSER, since only the native code could read the image's user from it;
 *  - DecryptServerData hands the key on as given (the stand-in server sends its key in the clear);
 *  - getIDCode answers "E5" for every chip: the protection password stays unknown.
 */
package util;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeHandler {

    public static String parseMOT(Context context, byte[] file) {
        try {
            JSONObject json = new JSONObject();
            json.put("MOTFILE", Base64.encodeToString(file, Base64.NO_WRAP));
            json.put("MOTMD5", Base64.encodeToString(MessageDigest.getInstance("MD5").digest(file), Base64.NO_WRAP));
            json.put("ENCUSER", "");
            return json.toString();
        } catch (JSONException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String DecryptServerData(Context context, String data) {
        return data;
    }

    public static String getIDCode(Context context, String chip, int version) {
        return "E5";
    }
}

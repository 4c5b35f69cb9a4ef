package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garrilin.smart.utils.LogModel;

import java.security.MessageDigest;

/**
 * SHA-1 of the certificate the app is signed with, as colon-separated hex (empty when unknown).
 */
public abstract class SignatureUtil {

    public static String getSignatureSha1(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray())) {
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
            }
            LogModel.i("YT**SignatureUtil", "sha1," + hex);
            return hex.toString();
        } catch (Exception e) {
            LogModel.printLog("YT**SignatureUtil", e);
            return "";
        }
    }
}

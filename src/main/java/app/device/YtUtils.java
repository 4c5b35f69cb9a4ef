/*
 * Stateless helpers: a spec lookup in the local database, account storage in shared preferences,
 * strict hex decoding for manufacturing codes, date strings, message text, screen and network
 * checks, JSON validation and asset loading. No method keeps state between calls. Several of them
 * log an error and return a default value instead of throwing, while getSpecValue and
 * hexToTextStrict let exceptions out.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.database.DatabaseHelper;
import com.alibaba.fastjson.JSON;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.SharedUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class YtUtils {
    public static String getSpecValue(Context c, String mfgNo) {
        String r = "";
        Cursor cursor = null;
        try {
            // Returns the spec_value of the first desspec row matching mfgNo with spec_code "189",
            // or "" when none match. The cursor and the database are closed in finally even when
            // the query throws, and the error is then rethrown.
            cursor = DatabaseHelper.getInstance(c).openDatabase().rawQuery("select * from desspec where mfg_no=? and spec_code=?",
                    new String[]{mfgNo, "189"});
            if (cursor.getCount() != 0) {
                int col = cursor.getColumnIndex("spec_value");
                if (cursor.moveToFirst())
                    r = cursor.getString(col);
            }
        } catch (Throwable e) { throw e; }
        finally {
            if (cursor != null) cursor.close();
            DatabaseHelper.getInstance(c).closeDatabase();
        }
        LogModel.i("YT**YTModel", mfgNo + "," + r);
        return r;
    }

    public static String getAccount(Context c) {
        // Any exception is logged and gives "", the same as a missing account.
        try { return SharedUtils.getUtils(c).getString(SharedUtils.ACCOUNT_SP, ""); }
        catch (Exception e) {
            LogModel.printLog("YT**YTModel", e);
            return "";
        }
    }

    /**
     * Uses the same character set as Y15Model.hexToText, but the first disallowed or non-hex pair
     * throws with the whole input in the message; a trailing odd digit is ignored.
     */
    public static String hexToTextStrict(String hex) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++) {
            String pairs = hex.substring(2 * i, 2 * i + 2);
            try {
                int charCode = Integer.parseInt(pairs, 16);
                char character = (char) charCode;
                if ((character >= 'A' && character <= 'Z') ||
                        (character >= 'a' && character <= 'z') ||
                        (character >= '0' && character <= '9') ||
                        (character == 0x20) || (character == 0x2E)) {
                    sb.append(character);
                } else throw new Exception("mfg error," + hex);
            } catch (NumberFormatException e) {
                throw new Exception("mfg error," + hex);
            }
        }
        return sb.toString();
    }

    public static String formatDateByMode(int mode) {
        String r = "", df;
        // Mode 10 gives the current date and mode 20 adds the time of day; any other mode returns
        // "". Both use the default locale and time zone.
        switch (mode) {
            case 10:
                df = "yyyy-MM-dd";
                r = new SimpleDateFormat(df).format(new Date());
                break;
            case 20:
                df = "yyyy-MM-dd HH:mm:ss";
                r = new SimpleDateFormat(df).format(new Date());
                break;
        }
        return r;
    }

    public static String getMessageText(Message msg) {
        String result;
        // Strips the exception class prefix, so an obj of new Exception("mfg error,AB") yields
        // "mfg error,AB"; a null obj makes toString throw, and the result is the text "null".
        try { result = msg.obj.toString().replaceAll("java.lang.Exception:", "").trim(); }
        catch (Exception e) {
            LogModel.printLog("YT**YTModel", e);
            result = "null"; }
        return result;
    }

    public static void logScreenSize(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LogModel.d("YT**YTModel", "width:" + String.valueOf(width));
        LogModel.d("YT**YTModel", "height:" + String.valueOf(height));
    }

    public static boolean isBitSet(int value, int bit) {
        // Both branches test the same bit; for bit 0, 1 << 0 is 1.
        boolean result = bit == 0 ? ((value & (1 << bit)) > 0)
                : ((value >> bit & 1) > 0);
        return result;
    }

    public static boolean isValidJson(String json) {
        try {
            // Any exception from parsing is logged and returns false.
            JSON.parseObject(json);
            return true;
        } catch (Exception e) {
            LogModel.i("YT**YTModel", e.toString());
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null) {
                // Only Wi-Fi or cellular transport on the active network counts; any other
                // transport, or a missing network or missing capabilities, gives false.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                } else return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        return false;
    }
    public static byte[] readAssetBytes(String f, Context c) {
        try {
            InputStream is = c.getResources().getAssets().open(f);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Copies the asset in 1024-byte chunks; any failure is logged and yields null instead
            // of an exception.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.close();
            is.close();
            return os.toByteArray();
        } catch (Exception e) {
            LogModel.printLog("YT**YTModel", e);
        }
        return null;
    }
    public static void saveAccount(Context c, String account) {
        try {
            SharedPreferences.Editor editor = SharedUtils.getUtils(c).edit();
            editor.putString(SharedUtils.ACCOUNT_SP, account);
            // apply writes asynchronously; the value is stored under the same key that getAccount
            // reads.
            editor.apply();
        } catch (Exception e) { LogModel.printLog("YT**YTModel", e); }
    }
}

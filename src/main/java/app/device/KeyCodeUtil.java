package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.garrilin.smart.rw.protocol.EntFrame;
import com.garrilin.smart.utils.LogModel;

import app.comm.DeviceCommand;
import app.database.DatabaseHelper;

/**
 * The unit's key board: the data the key-code server issues a confirmation code for (kept in
 * read_code_data: cmcrc, cmsort, cmver, authcrc, mpuver), and the writing of an issued code.
 * <pre>
 *   Y15  0x407B07, 9 bytes after the order number: cmsort (2), cmver (3), authcrc (2), cmcrc (2);
 *        mpuver is the U8 (H8) name; the code is written as text to the 16-byte block 0x407B10
 *   ENT  2707, 2 bytes before the order number: cmcrc; cmver is the version at FFBC, mpuver the
 *        device name at FFB8; the code is written as text after the order number, from 2710
 * </pre>
 */
public abstract class KeyCodeUtil {
    private static final String TAG = "YT**KeyCodeUtil";
    private static final long Y15_KEY_DATA = 0x407B07L;
    private static final long Y15_KEY_CODE = 0x407B10L;
    private static final String ENT_KEY_CODE = "2710";

    /** Y15: reads the key board into read_code_data. */
    public static void loadCodeData(Context context, String mfg) throws Exception {
        String data = DeviceCommand.readData(Y15_KEY_DATA, 9).substring(6, 24);
        String mpuver = Y15Model.readH8Info(false).getString("name");
        saveRow(context, mfg, data.substring(14, 18), data.substring(0, 4), data.substring(4, 10),
                data.substring(10, 14), mpuver);
    }

    /** ENT: reads the key board into read_code_data. */
    public static void saveCodeData(Context context, String mfg) throws Exception {
        String crc = EntFrame.buildReadFrame("2707", 2, 100);
        String version = EntFrame.buildReadFrame("FFBC", 4, 100);
        saveRow(context, mfg, crc, "", version, "", EntCommands.readDeviceName().trim());
    }

    /** Y15: writes the code; true when the board holds it afterwards. */
    public static boolean generateCode(Context context, String mfg, String cmcode) throws Exception {
        String hex = toHex(cmcode);
        DeviceCommand.writeFrame(Y15_KEY_CODE, cmcode.length(), hex);
        String back = DeviceCommand.readData(Y15_KEY_CODE, cmcode.length()).substring(6, 6 + hex.length());
        LogModel.i(TAG, mfg + ",Y15 code:" + back);
        return hex.equalsIgnoreCase(back);
    }

    /** ENT: writes the code, telling the screen through ui (toast 90); true when the board holds it. */
    public static boolean programCode(Context context, String mfg, String cmcode, Handler ui) throws Exception {
        ui.sendMessage(ui.obtainMessage(90, "写入确认码…"));
        String hex = toHex(cmcode);
        EntFrame.writeFrame(ENT_KEY_CODE, cmcode.length(), hex, 150);
        String back = EntFrame.buildReadFrame(ENT_KEY_CODE, cmcode.length(), 150);
        LogModel.i(TAG, mfg + ",ENT code:" + back);
        return hex.equalsIgnoreCase(back);
    }

    /** One row per order number. */
    private static void saveRow(Context context, String mfg, String cmcrc, String cmsort, String cmver,
                                String authcrc, String mpuver) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            db.delete("read_code_data", "mfg=?", new String[]{mfg});
            ContentValues values = new ContentValues();
            values.put("mfg", mfg);
            values.put("cmcrc", cmcrc);
            values.put("cmsort", cmsort);
            values.put("cmver", cmver);
            values.put("authcrc", authcrc);
            values.put("mpuver", mpuver);
            db.insert("read_code_data", null, values);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    private static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c & 0xFF));
        }
        return hex.toString();
    }
}

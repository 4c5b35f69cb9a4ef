package app.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.comm.DeviceCommand;
import app.database.DatabaseHelper;
import app.sync.OkHttpModel;

/**
 * Y15 parameters from the maker's server: the requests F001 (fire control), F002 (leveling sensor
 * factory) and F005 (new-rule remedy) and the writes of what they send back, and the parameter
 * remedy of a unit from its remedy_content rows (filled by RemedyContentSync).
 * A parameter list is entries "AAAAAAAA" (register address, 8 hex digits) followed by the data
 * bytes in hex, separated by ","; a remedy_content entry holds one such entry from character 26 on,
 * after its seq (characters 22 to 25).
 */
public abstract class ParamSyncer {
    private static final String TAG = "YT**ParamSyncer";

    /**
     * Sends the request bundle (mfg, mpu_version, func, remark) with the account as empl. Returns
     * code (0 = ok), message and msg_content; an unreachable server throws.
     */
    public static BaseBundle fetchParams(Context context, Bundle request) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("empl", YtUtils.getAccount(context));
        for (String key : new String[]{"mfg", "mpu_version", "func", "remark"}) {
            body.put(key, request.getString(key));
        }
        String json = OkHttpModel.getInstance().postJson(MyApplication.baseUrl
                + "clientApi/smart/public/index.php/param", JSON.toJSONString(body));
        LogModel.i(TAG, "param," + json);
        JSONObject reply = JSON.parseObject(json);
        Bundle result = new Bundle();
        result.putInt("code", reply.getIntValue("code"));
        result.putString("message", reply.getString("message"));
        result.putString("msg_content", reply.getString("msg_content"));
        return result;
    }

    /**
     * Writes every entry whose value on the board differs; true when anything was written.
     */
    public static boolean writeParams(Context context, String msgContent) throws Exception {
        boolean written = false;
        for (String entry : msgContent.split(",")) {
            if (!isOnBoard(entry)) {
                String data = entry.substring(8);
                DeviceCommand.writeFrame(Long.parseLong(entry.substring(0, 8), 16), data.length() / 2, data);
                written = true;
            }
        }
        return written;
    }

    private static boolean isOnBoard(String entry) throws Exception {
        String data = entry.substring(8);
        int n = data.length() / 2;
        return DeviceCommand.readData(Long.parseLong(entry.substring(0, 8), 16), n)
                .substring(6, 6 + n * 2).equalsIgnoreCase(data);
    }

    /**
     * A unit whose U8 names its version by the new rule (the dotted form Y15Model gives, e.g.
     * MPBSF3R22.00.0) while its U40 still has the 8-character form needs the new-rule remedy.
     */
    public static boolean needsRuleRemedy(Bundle versions) {
        String u8 = versions.getString("u8");
        String u40 = versions.getString("u40");
        return u8 != null && u40 != null && isRuleName(u8) && !isRuleName(u40);
    }

    private static boolean isRuleName(String name) {
        return name.indexOf('.') == 9;
    }

    /**
     * isRemedy: the unit has remedy content waiting; count: its rows.
     */
    public static BaseBundle getRemedyInfo(Context context, String mfg) {
        Bundle info = new Bundle();
        int count = readRemedy(context, mfg).size();
        info.putInt("count", count);
        info.putBoolean("isRemedy", count > 0);
        return info;
    }

    /**
     * Writes the unit's remedy content in seq order, telling each seq written; the result is
     * whether there was any.
     */
    public static void startSync(Context context, String mfg, StatusListener listener) throws Exception {
        List<String> contents = readRemedy(context, mfg);
        for (String content : contents) {
            writeParams(context, content.substring(26));
            listener.onMessage(content.substring(22, 26) + ",");
        }
        listener.onResult(!contents.isEmpty());
    }

    /**
     * Reads the remedy registers back: first the result (all match), then the seqs that differ.
     */
    public static void compareParams(Context context, String mfg, StatusListener listener) throws Exception {
        StringBuilder differ = new StringBuilder();
        for (String content : readRemedy(context, mfg)) {
            if (!isOnBoard(content.substring(26))) {
                differ.append(content, 22, 26).append(",");
            }
        }
        listener.onResult(differ.length() == 0);
        listener.onMessage(differ.toString());
    }

    /**
     * The remedy has run: the unit's rows go (its outcome is uploaded with universal_data).
     */
    public static void finishSync(Context context, String mfg) {
        try {
            DatabaseHelper.getInstance(context).openDatabase()
                    .execSQL("delete from remedy_content where mfg = ?", new Object[]{mfg});
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    private static List<String> readRemedy(Context context, String mfg) {
        List<String> contents = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try (Cursor cursor = db.rawQuery("select content from remedy_content where mfg = ? order by seq",
                new String[]{mfg})) {
            while (cursor.moveToNext()) {
                contents.add(cursor.getString(0));
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return contents;
    }
}

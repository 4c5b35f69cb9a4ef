package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.DatabaseHelper;
import app.database.DbSchema;
import app.device.YtUtils;

/**
 * The maker's server API: the sign-in settings, the reference tables the app checks order numbers
 * against, and the key-code forms. Every address is a path on MyApplication.baseUrl.
 */
public abstract class RemoteApi {
    /** Account calls: {"user": account} in, {"code": 0, "message", "data"} out. */
    static final String CLIENT_API = "clientApi/smart/public/index.php/";
    /** Form calls: the caller's JSON in, {"status": "0", "message", "data"} out. */
    private static final String FORM_API = "arg/index.php/api/addr/";

    public static List<String> getTableNames() {
        return Arrays.asList("mfgsepc", "faultdescription", "xdrpara", "xdrmod", "basesm", "pda_pwd", "desspec");
    }

    /**
     * The sign-in settings of the saved account: version_name, download_url, password_des and
     * limit_hour. A refused account throws with the server's message.
     */
    public static Map<String, String> fetchRemoteConfig(Context context) throws Exception {
        JSONObject data = postAccount(context, "config");
        Map<String, String> config = new HashMap<>();
        for (String key : new String[]{"version_name", "download_url", "password_des", "limit_hour"}) {
            config.put(key, data.getString(key));
        }
        return config;
    }

    /**
     * Replaces the reference tables with the server's rows in one transaction, so a failed
     * download leaves the tables as they were.
     */
    public static void checkServer(Context context) throws Exception {
        JSONObject tables = postAccount(context, "tables");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            db.beginTransaction();
            try {
                DbSchema.dropTables(db);
                DbSchema.createTables(db);
                for (String table : getTableNames()) {
                    JSONArray rows = tables.getJSONArray(table);
                    for (int i = 0; rows != null && i < rows.size(); i++) {
                        ContentValues values = new ContentValues();
                        for (Map.Entry<String, Object> column : rows.getJSONObject(i).entrySet()) {
                            values.put(column.getKey(), String.valueOf(column.getValue()));
                        }
                        db.insertOrThrow(table, null, values);
                    }
                    LogModel.i("YT**RemoteApi", table + "," + (rows == null ? 0 : rows.size()));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    /**
     * Sends the key-apply form; the reply's status "0" carries the form's sn.
     */
    public static String requestApply(Context context, String json) throws Exception {
        return postForm("applyopen", json);
    }

    /**
     * Sends the key-code form (sn and the unit's key data); the reply's status "0" carries the code.
     */
    public static String requestCode(Context context, String json) throws Exception {
        return postForm("codeopen", json);
    }

    private static String postForm(String path, String json) throws Exception {
        String reply = OkHttpModel.getInstance().postJson(MyApplication.baseUrl + FORM_API + path, json);
        LogModel.i("YT**RemoteApi", path + "," + reply);
        return reply;
    }

    /**
     * Posts the saved account and returns the reply's data; a code other than 0 throws.
     */
    static JSONObject postAccount(Context context, String path) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("user", YtUtils.getAccount(context));
        JSONObject reply = JSON.parseObject(OkHttpModel.getInstance()
                .postJson(MyApplication.baseUrl + CLIENT_API + path, JSON.toJSONString(body)));
        int code = reply.getIntValue("code");
        if (code != 0) {
            throw new Exception(reply.getString("message") + " (" + code + ")");
        }
        return reply.getJSONObject("data");
    }
}

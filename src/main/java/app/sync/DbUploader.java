/*
 * Uploads the rows of two fixed groups of local tables and deletes the rows the server
 * acknowledges. uploadAll runs group 1 and then group 2 through uploadGroup. uploadGroup reads the
 * tables with queryTables, wraps them with the account, AES-encrypts the JSON with a key from the
 * token info, and posts it with the token as Authorization. The decrypted reply goes to
 * applyDeleteRecords, which checks each table against the same tablesForGroup lists through
 * isUploadTable.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.utils.LogModel;

import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;

import app.database.DatabaseHelper;

import app.device.AesCipher;

import app.device.YtUtils;

import util.NativeHandler;

public abstract class DbUploader {

    /**
     * Expects a JSON array of objects with r, id and key fields. For example,
     * [{"r":"1","id":"7","key":"run_data"},{"r":"0","id":"8","key":"run_data"}] deletes run_data
     * row 7 and only logs the second entry. A parse error throws out to the caller's catch.
     */
    private static void applyDeleteRecords(Context context, String uploadResult) {
        JSONArray ret;
        int i;
        JSONObject jsonObject;
        SQLiteDatabase db;

        try {
            ret = JSON.parseArray(uploadResult);
            db = DatabaseHelper.getInstance(context).openDatabase();

            // One transaction covers the whole reply: if any delete throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
            db.beginTransaction();
            try {
                for (i=0; i<ret.size();i++) {
                    jsonObject = ret.getJSONObject(i);
                    String r = jsonObject.getString("r");
                    String id = jsonObject.getString("id");
                    String table = jsonObject.getString("key");
                    if (!"1".equals(r)) {
                        LogModel.i("YT**DbUpApi", table + " \u7ed3\u679c\u5f02\u5e38 " + r);
                        continue;
                    } else if (!isUploadTable(table)) {
                        LogModel.i("YT**DbUpApi", "unknown table: " + table);
                        continue;
                    } else {
                        db.execSQL("delete from " +table
                                + " where _id= ?", new Object[]{id});
                    }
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
     * An empty query result returns before any token request or network call. Any failure below is
     * caught and logged here, so nothing is deleted locally and uploadAll still moves on to the
     * next group.
     */
    private static void uploadGroup(Context context,int gid) {
        JSONObject allDataTable, tokenValue, jsonObject;
        String url, account, token, aesKey, json, encryptJson, bodyJson, getData, decryptData;
        Map data;
        String tables[];
        String msg;
        int code;
        final String MESSAGE_KEY = "message";
        final String CODE_KEY = "code";
        final String DATA_KEY = "data";

        try {
            tables = tablesForGroup(gid);
            allDataTable = queryTables(context, tables);
            if (allDataTable.isEmpty()) return;

            tokenValue = TokenApi.getTokenInfo(context);
            token = tokenValue.getString("token");
            aesKey = NativeHandler.DecryptServerData(context,
                    tokenValue.getString("key"));
            account = YtUtils.getAccount(context);
            data = new HashMap();
            data.put("user", account);
            data.put("content", allDataTable);
            json = JSON.toJSONString(data);
            LogModel.i("YT**DbUpApi", "json:" + json);
            encryptJson = AesCipher.encrypt(json, aesKey, AppConfig.appKey);
            LogModel.i("YT**DbUpApi", "encryptJson:" + encryptJson);

            data = new HashMap();
            data.put("data", encryptJson);
            bodyJson = JSON.toJSONString(data);
            LogModel.i("YT**DbUpApi", "bodyJson,"+bodyJson);
            url = com.garrilin.smart.app.MyApplication.baseUrl + "clientApi/smart/public/index.php/upload";
            // A non-success HTTP status yields null here, which the parse and field reads below
            // cannot use, so the method ends in the catch.
            getData = OkHttpModel.getInstance().postJsonWithAuth(url, bodyJson, token);

            LogModel.i("YT**DbUpApi", "getData:" + getData);
            jsonObject = JSON.parseObject(getData);
            code = jsonObject.getInteger(CODE_KEY);
            msg = jsonObject.getString(MESSAGE_KEY);
            // Only code 0 counts as success; any other code skips the deletes entirely.
            if (code != 0) {
                LogModel.i("YT**DbUpApi", "message:"
                        + msg);
                throw (new Exception(code + "," + msg));
            }
            encryptJson = jsonObject.getString(DATA_KEY);
            decryptData = AesCipher.decrypt(encryptJson, aesKey, AppConfig.appKey);
            LogModel.i("YT**DbUpApi", "decryptData:" + decryptData);
            applyDeleteRecords(context, decryptData);
        } catch (Exception e) {
            LogModel.printLog("YT**DbUpApi", e);
        }
    }

    private static boolean isUploadTable(String table) {
        for (int gid : new int[]{1, 2}) {
            for (String t : tablesForGroup(gid)) {
                if (t.equals(table)) return true;
            }
        }
        return false;
    }

    /**
     * Any gid other than 1 or 2 gives an empty array, so queryTables returns an empty object and
     * uploadGroup stops early.
     */
    private static String[] tablesForGroup(int gid){
        String [] tables = new String[0];
        switch (gid) {
            case 1:
                tables = new String[]{"run_data", "y15_system", "fault_count",
                        "fault_info", "param_read"};
                break;
            case 2:
                tables = new String[]{"version_data", "universal_data", "modify_param"};
                break;
            default:
                break;
        }
        return tables;
    }

    /**
     * Maps each table that has rows to an array of row maps, and empty tables get no key. Column 0
     * goes in as an int under "id", and the other columns go in as strings under their own names.
     * A failure partway returns the tables gathered so far, so a partial group can still be
     * uploaded.
     */
    private static JSONObject queryTables(Context context,String[] tables) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        Cursor cursor;
        SQLiteDatabase db;

        String table;
        Map dataMap;
        int col;

        db = null;
        cursor = null;
        jsonObject = new JSONObject();
        try {
            db = DatabaseHelper.getInstance(context).openDatabase();
            for (String value : tables) {
                table = value;
                // Only one cursor is open at a time: the previous table's cursor is closed before
                // each new query, and the last one is closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery("select * from'"+table+"'", new String[]{});
                if (cursor.getCount() > 0) {
                    jsonArray = new JSONArray();
                    while (cursor.moveToNext()) {
                        dataMap = new HashMap();
                        dataMap.put("id", cursor.getInt(0));
                        for (col = 1; col < cursor.getColumnCount(); col++) {
                            dataMap.put(cursor.getColumnName(col), cursor.getString(col));
                        }
                        jsonArray.add(dataMap);
                    }
                    jsonObject.put(table, jsonArray);
                }
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DbUpApi", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }

        return jsonObject;
    }

    /**
     * Synchronized on the class, so overlapping calls run one after another instead of
     * interleaving their uploads and deletes.
     */
    public synchronized static void uploadAll(Context context) {
        int i, group[]={1,2};

        for (i=0; i<group.length; i++) {
            uploadGroup(context,group[i]);
        }
    }
}

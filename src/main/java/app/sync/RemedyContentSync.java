/*
 * Downloads the content entries for the current account and replaces every row of the
 * remedy_content table with them. The reply's data array holds objects with mfg, mpuversion and a
 * contents array of strings. Each non-empty string becomes one row tagged with its object's mfg
 * and mpu_version. Failures are logged and leave the table as it was.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.utils.LogModel;

import java.util.HashMap;
import java.util.Map;

import app.database.DatabaseHelper;

import app.device.YtUtils;

public abstract class RemedyContentSync {
    public static void syncRemedyContent(Context context) {
        // request body: {"empl": <account>}
        String url, json, bodyJson;
        JSONObject jsonObject;
        Map controlData;
        String msg;
        int code;

        final String DATA_KEY = "data";
        final String MFG_KEY = "mfg";
        final String CONTENTS_KEY = "contents";
        final String MPU_VERSION_KEY = "mpuversion";

        // Opened before the try so the finally always closes it, including on the early returns
        // for an empty reply or a non-zero status.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        try {
            controlData = new HashMap();
            controlData.put("empl", YtUtils.getAccount(context));
            bodyJson = JSON.toJSONString(controlData);
            url = com.garrilin.smart.app.MyApplication.baseUrl + "arg/index.php/api/addr/contentopen";
            json=OkHttpModel.getInstance().postJson(url,bodyJson);
            // A reply that is empty or that isValidJson rejects returns quietly with no log, and
            // the table keeps its rows.
            if (TextUtils.isEmpty(json)||!YtUtils.isValidJson(json)) return;

            jsonObject = JSON.parseObject(json);
            // The result code is read from "status", and a missing field fails unboxing and lands
            // in the catch below.
            code=jsonObject.getInteger("status");
            msg=jsonObject.getString("message");
            if (code == 0) {
                JSONArray dataArray = jsonObject.getJSONArray(DATA_KEY);
                // The delete and the inserts are one transaction: if any insert throws, the table
                // keeps its old rows. A non-zero status leaves it as it was.
                db.beginTransaction();
                try {
                    db.execSQL("delete from remedy_content", new String[0]);
                    // For example, one data object whose contents array holds three strings, one
                    // of them empty, inserts two rows, both carrying that object's mfg and
                    // mpu_version.
                    for (int i = 0; i < dataArray.size(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        String mfg = data.getString(MFG_KEY);
                        String mpuVersion = data.getString(MPU_VERSION_KEY);

                        JSONArray contentsArray = data.getJSONArray(CONTENTS_KEY);
                        for (int j = 0; j < contentsArray.size(); j++) {
                            ContentValues values = new ContentValues();
                            String content = contentsArray.getString(j);
                            if (content == null || content.isEmpty()) {
                                continue;
                            }
                            values.put("mfg", mfg);
                            // seq is characters 22 to 25 of the entry. An entry shorter than 26
                            // characters throws and rolls back the whole batch, delete included.
                            values.put("seq", content.substring(22, 26));
                            values.put("content", content);
                            values.put("mpu_version", mpuVersion);

                            db.insert("remedy_content", null, values);
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                LogModel.i("YT**ParamApi", "message:" + msg);
                return;
            }
        } catch (Exception e) {
            // Catches network errors and rolled-back inserts alike, so the caller never sees a
            // failure.
            LogModel.printEx("YT**ParamApi",e);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }
}

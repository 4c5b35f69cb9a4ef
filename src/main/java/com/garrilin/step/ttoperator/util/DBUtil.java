package com.garrilin.step.ttoperator.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.tool.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SYS module's records in dataUpload.db: connections, faults, parameter reads and writes,
 * statistics and parameter changes, each with the signed-in user, the order number and the time.
 */
public class DBUtil {

    private static final String UPLOAD = "dataUpload.db";

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** The signed-in user: the first row of tbl_mob_ctl, as the rest of the app reads it. */
    private static String user(Context context) {
        Cursor cursor = new DBHelper(context, "dataDownload.db").getDataRow("select User from tbl_mob_ctl");
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static ContentValues record(Context context) {
        ContentValues values = new ContentValues();
        values.put("User", user(context));
        values.put("Mfg_no", MyApplication.getInstance().getDeviceNo());
        return values;
    }

    private static void insert(Context context, String table, ContentValues values) {
        try {
            new DBHelper(context, UPLOAD).getWritableDb().insert(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveConnectRecord(Context context, String boardNo) {
        ContentValues values = record(context);
        values.put("connectDate", now());
        values.put("Type", 3);
        values.put("readDate", now());
        insert(context, "tbl_connect_log", values);
    }

    /** The raw reply of a fault record, kept as hex beside the parsed record. */
    public static void saveFaultProtocol(String hex, Context context) {
        SQLiteDatabase db = new DBHelper(context, UPLOAD).getWritableDb();
        db.execSQL("create table if not exists tbl_fault_protocol (User varchar(50), Mfg_no varchar(50), protocol text, readDate varchar(50))");
        ContentValues values = record(context);
        values.put("protocol", hex);
        values.put("readDate", now());
        insert(context, "tbl_fault_protocol", values);
    }

    public static void saveFaultCnt(String code, Context context) {
        ContentValues values = record(context);
        values.put("faultCode", code);
        values.put("Faultcnt", 1);
        values.put("readDate", now());
        insert(context, "tbl_faultcnt", values);
    }

    public static void saveFaultInfo(String code, String subCode, String floor, String speed, String load,
                                     String time, Context context) {
        ContentValues values = record(context);
        values.put("faultCode", code);
        values.put("faultsubCode", subCode);
        values.put("Nowflr", floor);
        values.put("Speed", speed);
        values.put("Load", load);
        values.put("faultDate", time);
        values.put("readDate", now());
        insert(context, "tbl_faultinfo", values);
    }

    public static void insertWriteParameter(Context context, String address) {
        ContentValues values = record(context);
        values.put("Address", address);
        values.put("readData", "W");
        values.put("dealDate", now());
        insert(context, "tbl_taskread_log", values);
    }

    public static void insertReadParameter(Context context, String value, String address) {
        ContentValues values = record(context);
        values.put("Address", address);
        values.put("readData", value);
        values.put("dealDate", now());
        insert(context, "tbl_taskread_log", values);
    }

    public static void saveElevatorInfo(Context context, String energy, String runCount, String floors,
                                        String startCount, String version, String eid) {
        ContentValues values = record(context);
        values.put("Runtime", startCount.trim());
        values.put("Runcount", runCount);
        values.put("Dooropen", floors);
        values.put("Distance", energy);
        values.put("Softversion", version);
        values.put("Eid", eid);
        values.put("readDate", now());
        insert(context, "tbl_total", values);
    }

    public static void saveParameterModifyRecord(Context context, int position, String oldValue, String newValue) {
        ContentValues values = record(context);
        values.put("Address", position);
        values.put("Odata", oldValue);
        values.put("Ndata", newValue);
        values.put("dealDate", now());
        insert(context, "tbl_para_log", values);
    }
}

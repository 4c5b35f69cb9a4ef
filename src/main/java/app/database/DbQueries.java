/*
 * Reads the local SQLite database through DatabaseHelper: one method looks up a single record by
 * mfg_no and returns it as a Bundle, the other turns every row of xdrpara into its own Bundle.
 * Both open the shared database, query with rawQuery, and in a finally block close the cursor and
 * then call closeDatabase, so a query that has started always releases both, even when a read
 * fails.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.garrilin.smart.utils.LogModel;

import java.util.ArrayList;
import java.util.List;

public abstract class DbQueries {
    /**
     * Returns a Bundle whose boolean "auth" is false when no row matches or any exception is
     * thrown, and otherwise true, with the strings spec, spec1 and deadline copied from the first
     * matching row; later rows are ignored.
     */
    public static Bundle getMfgSpec(Context context, String mfg_no) {
        Bundle info = new Bundle();
        try {
            //打开数据库
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            //获取游标
            Cursor cu = null;
            // The inner try lets the finally release the cursor and the database before the outer
            // catch turns the failure into auth false.
            try {
                cu = db.rawQuery("select * from mfgsepc where mfg_no = ? ", new String[]{mfg_no});
                //是否含有该检测数据
                if (cu.getCount() == 0) {
                    info.putBoolean("auth", false);
                } else {
                    int ncolumIndex = cu.getColumnIndex("spec1");
                    int ncolumIndex2 = cu.getColumnIndex("spec");
                    int ncolumIndex3 = cu.getColumnIndex("deadline");
                    //处理查询到的数据
                    if (cu.moveToFirst()) {
                        String authed = cu.getString(ncolumIndex2);
                        info.putBoolean("auth", true);
                        info.putString("spec", cu.getString(ncolumIndex2));
                        info.putString("spec1", cu.getString(ncolumIndex));
                        info.putString("deadline", cu.getString(ncolumIndex3));
                    }
                }
            } finally {
                if (cu != null) {
                    cu.close();
                }
                DatabaseHelper.getInstance(context).closeDatabase();
            }
        } catch (Exception e) {
            info.putBoolean("auth", false);
            LogModel.printLog("FadeMove", e);
        }
        return info;
    }

    //获取xdr的参数
    public static List<Bundle> getXdrParams(Context context) {
        List<Bundle> paramsList = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        Cursor cu = null;
        try {
            // There is no catch here: a query or cursor failure reaches the caller after the
            // finally has closed everything.
            cu = db.rawQuery("select * from xdrpara ", new String[]{});
            if (cu.getCount() != 0) {
                // Column indexes are looked up once and reused for every row.
                int unit = cu.getColumnIndex("unit");
                int ad = cu.getColumnIndex("ad");
                int min = cu.getColumnIndex("min");
                int max = cu.getColumnIndex("max");
                int name = cu.getColumnIndex("name");
                int parse = cu.getColumnIndex("parse");
                int tag = cu.getColumnIndex("tag");

                // moveToNext starts before the first row, so the loop visits each row once, and an
                // empty table returns an empty list.
                while (cu.moveToNext()) {
                    Bundle param = new Bundle();
                    param.putString("unit", cu.getString(unit));
                    param.putString("ad", cu.getString(ad));
                    param.putString("min", cu.getString(min));
                    param.putString("max", cu.getString(max));
                    param.putString("name", cu.getString(name));
                    param.putString("parse", cu.getString(parse));
                    param.putString("tag", cu.getString(tag));
                    paramsList.add(param);
                }
            }
        } finally {
            if (cu != null) {
                cu.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return paramsList;
    }
}

/*
 * Reads fault records, fault counters, run totals and a version value from a controller board
 * through BoardProtocol.readRegisters, and stores them in SQLite tables keyed by the manufacturing
 * number passed in args under "mfg". Replies are handled as hex text, with fields sliced out by
 * character offset starting at character 6. saveFaults adds only faults not already stored, while
 * the count, run and version savers first delete the device's existing rows and then insert fresh
 * ones. Each method opens the database through DatabaseHelper and calls closeDatabase in finally.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrilin.smart.utils.AppUtils;
import com.garrilin.smart.utils.LogModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.device.YtUtils;
import board.BoardProtocol;

public class DeviceDataSaver {
    private Context context;
    private Bundle args;
    /**
     * Formatted once when the object is built, so every row written by the count, run-data and
     * version savers of one instance carries this same read time.
     */
    private String time_read = YtUtils.formatDateByMode(20);

    public DeviceDataSaver(Context context, Bundle args) {
        this.context = context;
        this.args = args;
    }

    /**
     * 保存故障
     *
     * @throws Exception
     */
    public void saveFaults() throws Exception {
        //获取参数
        String mfg_no = args.getString("mfg");
        // A non-empty version_code chooses which reply byte is stored as the fault version and is
        // also stored as str18; a null value becomes the text "null" there through string
        // concatenation.
        String version_diy = args.getString("version_code");
        LogModel.i("YT**DbY15Api", "ver:" + version_diy);
        //打开数据库
        SQLiteDatabase db = null;
        Cursor cu = null;
        try {
            db = DatabaseHelper.getInstance(context).openDatabase();

            // The calendar starts at the current time and moves forward one second before each
            // insert, so faults saved in one call get distinct, rising read_time values, e.g.
            // now+1s, then now+2s.
            Calendar calendar = Calendar.getInstance();
            Date dateD = new Date();
            calendar.setTime(dateD);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            boolean ver_stat = false;
            try {
                ver_stat = TextUtils.isEmpty(version_diy) ? false : true;
            } catch (Exception e) {
                LogModel.printLog("YT**DbY15Api", e);
            }
            String verEMU = "";
            try {

                // The app version name with its dots removed, e.g. "2.1.0" becomes "210"; if
                // reading it fails, the empty string is kept.
                verEMU = AppUtils.getVerName(context).replace(".", "");
            } catch (Exception e) {
                LogModel.printLog("YT**DbY15Api", e);
            }
            String fault_num = "";
            String response = "";
            // The reply for register 0221 gives the number of fault records as four hex characters
            // at offset 6, e.g. "000A" means 10 records. A shorter reply makes substring throw,
            // and that exception leaves the method after the finally runs.
            response = BoardProtocol.readRegisters("0221", 1, 60, 0);
            fault_num = response.substring(6, 10);
            //循环读取故障内容
            int fault_num_Int = Integer.valueOf(fault_num, 16);
            // Records start at register 0x0300 and each takes 8 registers, so record i is read at
            // 0x0300 + i*8, e.g. i = 2 reads "0310".
            int start1 = 0x0300;

            for (int i = 0; i < fault_num_Int; i++) {
                Thread.sleep(200);
                //读取故障
                response = BoardProtocol.readRegisters(String.format("%04X", start1 + i * 8), 8, 80, 0);
                //截取故障内容
                String status = response.substring(8, 10);
                // The code stays as the raw two hex characters at offsets 8–10. versionInt is
                // written again as two upper-case hex digits ("0a" becomes "0A"), and the status
                // fields are turned into decimal strings ("1A" becomes "26").
                String versionInt = String.format("%02X", Integer.valueOf(response.substring(12, 14), 16));
                String version = "";
                // With a version_code present, the version byte comes from offsets 20–22; without
                // one, it comes from 16–18.
                if (ver_stat) {
                    version = String.format("%02X", Integer.valueOf(response.substring(20, 22), 16));
                } else {
                    version = String.format("%02X", Integer.valueOf(response.substring(16, 18), 16));
                }
                String status_dele = String.valueOf(Integer.valueOf(response.substring(26, 28), 16));//str10
                String status_Dir = String.valueOf(Integer.valueOf(response.substring(28, 30), 16));//str11
                String status_Door1 = String.valueOf(Integer.valueOf(response.substring(30, 32), 16));//str12
                String status_Door2 = String.valueOf(Integer.valueOf(response.substring(32, 34), 16));//str13
                String status_DoorPreOpen = String.valueOf((Integer.valueOf(response.substring(34, 36), 16)));//str14
                String status_DoorPreClose = String.valueOf((Integer.valueOf(response.substring(36, 38), 16)));//str15
                //筛选条件（00故障不存入数据库）
                if (!"00".equals(status)) {
                    // A record counts as already saved when fault_info has a row with the same
                    // mfg_no, code and str10 to str15, so reading the board again does not
                    // duplicate faults.
                    String sql = "select * from fault_info where " +
                            "mfg_no = ? and code =? and str10 =? and str11 =? and str12 =? and str13 =? and str14 =? and str15 =?";
                    // Closes the previous record's cursor before the variable is reused, so at
                    // most one cursor is open; the finally closes the last one.
                    if (cu != null) {
                        cu.close();
                    }
                    cu = db.rawQuery(sql, new String[]{mfg_no, status, status_dele, status_Dir, status_Door1,
                            status_Door2, status_DoorPreOpen, status_DoorPreClose});

                    if (cu == null || cu.getCount() <= 0) {
                        calendar.add(Calendar.SECOND, 1);
                        String time = format.format(calendar.getTime());

                        //添加故障到数据库
                        ContentValues values = new ContentValues();
                        values.put("mfg_no", mfg_no);
                        values.put("read_time", time);
                        values.put("code", status);
                        values.put("str1", "");
                        values.put("str2", "");
                        values.put("str3", "");

                        values.put("str4", "");
                        values.put("str5", "");

                        values.put("str6", "");
                        values.put("str7", "");

                        // str8 to str18 hold the decoded fields and the versions. str28 and str29
                        // keep reply characters 6–22 and 22–38 unchanged, and the other columns
                        // get fixed or empty text.
                        values.put("str8", version);
                        values.put("str9", versionInt);
                        values.put("str10", status_dele);
                        values.put("str11", status_Dir);
                        values.put("str12", status_Door1);
                        values.put("str13", status_Door2);
                        values.put("str14", status_DoorPreOpen);
                        values.put("str15", status_DoorPreClose);
                        values.put("str16", "0000");
                        values.put("str17", verEMU);
                        values.put("str18", version_diy + "");
                        values.put("str19", "");
                        values.put("str20", "29");
                        values.put("str21", "");
                        values.put("str22", "");
                        values.put("str23", "");
                        values.put("str24", "");
                        values.put("str25", "");
                        values.put("str26", "SJ");
                        values.put("str27", "");
                        values.put("str28", response.substring(6, 22));
                        values.put("str29", response.substring(22, 38));
                        values.put("str30", "11");
                        values.put("str31", "90");

                        values.put("deliver", "");
                        db.insert("fault_info", null, values);
                    }
                }
            }
        } finally {
            if (cu != null) {
                cu.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    /**
     * 保存故障次数
     */
    public void saveFaultCounts() {
        //获取参数
        String mfg_no = args.getString("mfg");
        // Existing fault_count rows for this device are deleted first, so the table holds only the
        // latest read; any exception is logged, not rethrown.
        try {
            //打开数据库
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            String[] params = new String[]{mfg_no};
            db.execSQL("delete from fault_count where mfg_no = ? ", params);

            String response = "";
            for (int i = 0; i < 16; i++) {
                // Reads sixteen blocks of 16 registers from 0x0500. The j-th counter of block i is
                // the four hex characters at 6 + j*4, and its code is i*16 + j as two hex digits,
                // e.g. i = 1, j = 3 gives "13". Zero counts are skipped; the others are stored as
                // raw hex.
                response = BoardProtocol.readRegisters(String.format("%04X", 0x0500 + i * 16), 16, 150, 0);
                for (int j = 0; j < 16; j++) {
                    String f_count = response.substring(6 + j * 4, 10 + j * 4);
                    if ("0000".equals(f_count)) {
                        continue;
                    } else {
                        String f_type = String.format("%02X", i * 16 + j);
                        LogModel.i("YT**DbY15Api", "tcd:" + f_type);
                        //添加到数据库
                        ContentValues values = new ContentValues();
                        values.put("mfg_no", mfg_no);
                        values.put("code", f_type);
                        values.put("fault_count", f_count);
                        values.put("read_time", time_read);
                        db.insert("fault_count", null, values);
                    }
                }
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    /**
     * 保存运行数据
     */
    public void saveRunData() {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            String mfg_no = args.getString("mfg");
            String[] params = new String[]{mfg_no};
            db.execSQL("delete from run_data where mfg_no = ? ", params);

            //读取2105
            String response = "";
            // Of the four registers from 2105, the first two (characters 6–14) are stored as
            // run_count and the next two (14–22) as run_time, both as raw hex text.
            response = BoardProtocol.readRegisters("2105", 4, 170, 0);
            LogModel.i("YT**DbY15Api", "2105:" + response.substring(6, 22));
            String run_count = response.substring(6, 14);
            String run_time = response.substring(14, 22);
            //写入数据库
            ContentValues values = new ContentValues();
            values.put("mfg_no", mfg_no);
            values.put("run_time", run_time);
            values.put("run_count", run_count);
            values.put("bend_count", "");
            values.put("door_count", "");
            values.put("run_distance", "");
            values.put("read_time", time_read);
            db.insert("run_data", null, values);
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    /**
     * 保存版本数据
     */
    public void saveVersionData() {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();

            String[] params = new String[]{args.getString("mfg"), "EMU/U1"};
            String mfg = args.getString("mfg");
            String version_emu = args.getString("version_code");
            ContentValues values = new ContentValues();

            // Deleting before inserting keeps a single EMU/U1 row per mfg in version_data.
            db.execSQL("delete from version_data where mfg =? and chip_name=?", params);

            values.put("mfg", mfg);
            values.put("version_code", version_emu);
            values.put("chip_name", "EMU/U1");
            values.put("date", time_read);
            LogModel.i("YT**DbY15Api", "mfg:" + mfg);
            db.insert("version_data", null, values);
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }
}

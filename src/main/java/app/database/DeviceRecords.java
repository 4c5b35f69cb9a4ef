/*
 * Reads values from the connected controller through DeviceCommand and Y15Model and writes them
 * into the SQLite database held by DatabaseHelper. Each save method pairs one acquire with a
 * release in a finally block and stamps rows with YtUtils.formatDateByMode(20). Most of them first
 * delete the rows they own for the given manufacturing number and then insert fresh ones.
 * saveFaultInfo instead walks the fault history in 64-character records and hands each one to
 * insertFaultRecord, which skips blank or already stored records. getFaultDescription is a
 * read-only lookup in faultdescription.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.utils.AppUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.comm.DeviceCommand;
import app.device.Y15Model;
import app.device.YtUtils;

public abstract class DeviceRecords {

    /**
     * Stores one 64-character hex fault record sRet, two characters per byte, in fault_info. It
     * stores nothing when the byte at characters 14..16 is 00, or when that byte and the six code
     * bytes after it all hold the same value. It also stores nothing when a row with the same
     * mfg_no and seven code fields already exists. The caller's cal is moved forward one second
     * per stored row. sRet must hold at least 64 characters, or a substring call throws.
     */
    @SuppressLint("SimpleDateFormat")
    private static void insertFaultRecord(String sRet, String sH8Ver, String sO15Ver,
                                          String sMfgNo, String sFaultCodeTime,
                                          String sFault, String sSoftVer, Calendar cal,
                                          SQLiteDatabase db, String sFaultCodeClass) throws InterruptedException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Fields are cut by character offset, so characters 14..16 are byte 7 of the record and
        // each following pair is the next byte.
        String sTcd = sRet.substring(14, 16);
        String sErrorCode1 = sRet.substring(16, 18);
        String sErrorCode2 = sRet.substring(18, 20);
        String sErrorCode3 = sRet.substring(20, 22);
        String sDoorCode1 = sRet.substring(24, 26);
        String sDoorCode2 = sRet.substring(26, 28);
        String sDoorCode3 = sRet.substring(28, 30);
        LogModel.i("YT**DbY15Api", "tcd," + sTcd);

        // Runs before every record, so the 128 records of one saveFaultInfo pass take at least
        // 12.8 seconds in sleeps alone.
        Thread.sleep(100);
        if (!"00".equals(sTcd)) {
            LogModel.i("YT**DbY15Api", "1 sIndex:" + sFaultCodeTime);
            // A record whose seven code fields are all the same byte, for example all FF, is
            // skipped.
            if (!sTcd.equals(sErrorCode1) || !sErrorCode1.equals(sErrorCode2) || !sErrorCode2.equals(sErrorCode3) || !sErrorCode3.equals(sDoorCode1) || !sDoorCode1.equals(sDoorCode2) || !sDoorCode2.equals(sDoorCode3)) {
                LogModel.i("YT**DbY15Api", "2 sIndex:" + sFaultCodeTime);
                Cursor cursor = null;
                try {
                    // Duplicate check: a record is inserted only if no stored row has the same
                    // mfg_no, code and str10..str15, so reading the same history again adds no
                    // rows.
                    cursor = db.rawQuery("select * from fault_info where mfg_no = ? and code =? and str10 =? and str11 =? and str12 =? and str13 =? and str14 =? and str15 =? ", new String[]{sMfgNo, sTcd, sErrorCode1, sErrorCode2, sErrorCode3, sDoorCode1, sDoorCode2, sDoorCode3});
                    if (!cursor.moveToFirst()) {
                        LogModel.i("YT**DbY15Api", sFaultCodeTime + ",tcd," + sTcd);
                        // Adding one second before formatting gives each stored record its own
                        // read_time; a pass started at 10:00:00 stores 10:00:01, 10:00:02 and so
                        // on.
                        cal.add(Calendar.SECOND, 1);
                        String sFaultTime = dateFormat.format(cal.getTime());
                        ContentValues faultValues = new ContentValues();
                        faultValues.put("mfg_no", sMfgNo);
                        faultValues.put("read_time", sFaultTime);
                        faultValues.put("code", sTcd);
                        faultValues.put("str1", sRet.substring(8, 10));
                        faultValues.put("str2", sRet.substring(10, 12));
                        faultValues.put("str3", sRet.substring(0, 4));
                        faultValues.put("str4", sRet.substring(30, 32));
                        faultValues.put("str5", sRet.substring(30, 32));
                        faultValues.put("str6", sRet.substring(6, 8));
                        faultValues.put("str7", sRet.substring(36, 38));
                        faultValues.put("str8", sRet.substring(38, 40));
                        faultValues.put("str9", sRet.substring(12, 14));
                        faultValues.put("str10", sErrorCode1);
                        faultValues.put("str11", sErrorCode2);
                        faultValues.put("str12", sErrorCode3);
                        faultValues.put("str13", sDoorCode1);
                        faultValues.put("str14", sDoorCode2);
                        faultValues.put("str15", sDoorCode3);

                        faultValues.put("str16", sRet.substring(32, 36));
                        faultValues.put("str17", sSoftVer);
                        faultValues.put("str18", sH8Ver);
                        faultValues.put("str19", sO15Ver);
                        faultValues.put("str20", "29");
                        faultValues.put("str21", sFaultCodeTime);

                        faultValues.put("str22", "");
                        faultValues.put("str23", "");
                        faultValues.put("str24", "");
                        faultValues.put("str25", "");
                        faultValues.put("str26", "SJ");
                        faultValues.put("str27", "01");
                        // str28 and str29 keep the raw record split into its first and second 32
                        // characters, so the whole input is kept next to the parsed fields.
                        faultValues.put("str28", sRet.substring(0, 32));
                        faultValues.put("str29", sRet.substring(32, 64));
                        faultValues.put("str30", "11");
                        faultValues.put("str31", sFaultCodeClass);
                        faultValues.put("deliver", sFault);
                        db.insert("fault_info", null, faultValues);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
        }
    }

    /**
     * Replaces the param_read rows of sMfgNo with one byte read from each of four controller
     * addresses. When DeviceCommand.publicPcbType is 0x20 the byte comes from readData with the
     * length in lens, otherwise from readSpecial. Any failure is logged and ends the loop, which
     * leaves only the rows inserted before it, since the old rows are already deleted.
     */
    public static void saveParamRead(Context context, String sMfgNo) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).acquire();
            db.execSQL("delete from param_read where mfg = ? ", new String[]{sMfgNo});
            long[] addrs = {0x8004B8, 0x800562, 0x8004E0, 0x8004E2};
            int[] lens = {0x01, 0x01, 0x01, 0x01};
            String readString = "";
            for (int i = 0; i < addrs.length; i++) {
                if (DeviceCommand.publicPcbType != 0x20) {
                    // The first six characters of each reply are skipped, so 6..8 is the first
                    // data byte.
                    readString = DeviceCommand.readSpecial(addrs[i]).substring(6, 8);
                } else {
                    // lens[i] bytes are 2 * lens[i] hex characters, so a length of 1 takes
                    // characters 6..8.
                    readString = DeviceCommand.readData(addrs[i], lens[i]).substring(6, 6 + lens[i] * 2);
                }

                ContentValues values = new ContentValues();
                values.put("mfg", sMfgNo);
                // %02X writes the whole address in upper-case hex, for example 0x8004B8 as 8004B8;
                // the 02 only pads values below 0x10.
                values.put("addr", String.format("%02X", addrs[i]));
                values.put("param", readString);
                values.put("read_date", YtUtils.formatDateByMode(20));
                db.insert("param_read", null, values);
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            // Runs on every path, also when a read throws, so each acquire above gets its release.
            DatabaseHelper.getInstance(context).release();
        }

    }

    /**
     * Replaces the run_data row of sMfgNo with run time, run count and run distance from
     * Y15Model.readRecords, plus bend and door counts read directly. A value that is not read
     * stays an empty string, and the row is still written.
     */
    public static void saveRunData(Context context, String sMfgNo) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).acquire();
            String sRunTime = "";
            String sRunCount = "";
            String sBendCount = "";
            String sDoorCount = "";
            String sRunDistance = "";
            // Each entry is a map with a key (the address text) and a value. Entries are matched
            // by key, so their order does not matter and unknown keys are ignored.
            List list = Y15Model.readRecords(64, 0x407150, new String[]{"407150", "407178", "407180"}, 4);

            try {
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);
                    switch ((String) map.get("key")) {
                        case "407150":
                            sRunTime = (String) map.get("value");
                            break;
                        case "407180":
                            sRunCount = (String) map.get("value");
                            break;
                        case "407178":
                            sRunDistance = (String) map.get("value");
                            break;
                    }
                }

                // a failed bend count read skips the door count read
                try {
                    // Both branches read the same addresses and differ only in using readData or
                    // readSpecial for the board type. A failure here is caught, so the row is
                    // still saved with empty counts.
                    if (DeviceCommand.publicPcbType == 0x20) {
                        sBendCount = DeviceCommand.readData(0x403F51, 2).substring(6, 10);
                        String sTmp = DeviceCommand.readData(0x405A08, 0x04).substring(6, 14) + DeviceCommand.readData(0x405A0C, 0x04).substring(6, 14);
                        // The door count joins two 4-byte reads into 16 BCD digits, converts them
                        // with StringUtils.BCDtoInt and stores the result as upper-case hex padded
                        // to eight digits.
                        sDoorCount = String.format("%08X", StringUtils.BCDtoInt(sTmp));
                        LogModel.i("YT**DbY15Api", "door_count:" + sTmp);
                    } else {
                        sBendCount = DeviceCommand.readSpecial(0x403F51).substring(6, 10);
                        String sTmp = DeviceCommand.readSpecial(0x405A08).substring(6, 14) + DeviceCommand.readSpecial(0x405A0C).substring(6, 14);
                        sDoorCount = String.format("%08X", StringUtils.BCDtoInt(sTmp));
                        LogModel.i("YT**DbY15Api", "door_count:" + sTmp);
                    }
                } catch (Exception e) {
                    LogModel.printLog("YT**DbY15Api", e);
                }

                // The delete comes only after all reads, so a failure in readRecords, caught by
                // the outer handler, leaves the previous row in place.
                db.execSQL("delete from run_data where mfg_no = ? ", new String[]{sMfgNo});
                ContentValues values = new ContentValues();
                values.put("mfg_no", sMfgNo);
                values.put("run_time", sRunTime);
                values.put("run_count", sRunCount);
                values.put("bend_count", sBendCount);
                values.put("door_count", sDoorCount);
                values.put("run_distance", sRunDistance);
                values.put("read_time", YtUtils.formatDateByMode(20));
                db.insert("run_data", null, values);
            } catch (Exception e) {
                LogModel.printLog("YT**DbY15Api", e);
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            DatabaseHelper.getInstance(context).release();
        }
    }

    /**
     * Replaces the fault_count rows of sMfgNo with the non-zero counters found in eight 64-byte
     * blocks. Each block holds 32 two-byte counters, so 8 * 32 = 256 codes, 00 to FF, are checked.
     * The old rows are deleted first, so a failure mid-way leaves only the blocks read before it.
     */
    public static void saveFaultCounts(Context context, String sMfgNo) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).acquire();
            String count = "";
            String code = "";
            String sRet = "";
            db.execSQL("delete from fault_count where mfg_no = ? ", new String[]{sMfgNo});
            for (int i = 0; i < 8; i++) {
                // Block i starts i * 64 bytes further on; i = 2 reads from 0x200C80.
                sRet = DeviceCommand.readData(0x200C00 + i * 64, 0x40);
                for (int j = 0; j < 32; j++) {
                    // Counter j is four hex characters after the six-character header: j = 0 takes
                    // 6..10 and j = 31 takes 130..134.
                    count = sRet.substring(6 + j * 4, 6 + j * 4 + 4);
                    // The code is the counter's overall index in hex; i = 1 and j = 5 give 37,
                    // written as 25.
                    code = String.format("%02X", Integer.valueOf(String.valueOf(i * 32 + j)));
                    LogModel.i("YT**DbY15Api", "fault:" + code + "," + count);
                // Zero counters are not stored, so a code with no row has a count of 0000.
                if (!"0000".equals(count)) {
                        ContentValues values = new ContentValues();
                        values.put("mfg_no", sMfgNo);
                        values.put("code", code);
                        values.put("fault_count", count);
                        values.put("read_time", YtUtils.formatDateByMode(20));
                        db.insert("fault_count", null, values);
                    }
                }
                // After each block the loop waits 50 ms and reads one byte at 0x407B00, whose
                // reply is discarded.
                Thread.sleep(50);
                DeviceCommand.readData(0x407B00, 0x01);
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            DatabaseHelper.getInstance(context).release();
        }
    }

    /**
     * 读取故障记录，用接口存入数据库中
     */
    public static void saveFaultInfo(Context context, String sMfgNo) throws Exception {
        // cal starts at the current time and is shared by every insertFaultRecord call, which
        // moves it forward one second per stored record.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String sO15Ver = "";
        String sH8Ver = "";
        // The two version lookups fail independently; a failure is logged and leaves an empty
        // string, so fault reading still goes ahead.
        try {
            sO15Ver = AppUtils.getVerName(context);
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        }
        try {
            sH8Ver = Y15Model.readH8Info(false).getString("name");
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        }

        // deliver is stored as 00 when Y15Model.checkStatus81 returns true and as 81 otherwise.
        String sFault = "81";
        if (Y15Model.checkStatus81()) {
            sFault = "00";
        }

        LogModel.i("YT**DbY15Api", "h8Ver:" + sH8Ver);
        // Unlike the other save methods, this one does not catch read or insert failures; they
        // reach the caller after the finally block releases the database.
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).acquire();

            String sRet = "";
            // k flips before each read, so starting at 193 makes block 0 read 192 bytes, block 1
            // read 193, block 2 read 192, and so on.
            int k = 193; // 首次加192
            int count = 0;
            for (int i = 0; i < 22; i++) {
                if (k != 192) {
                    k = 192;
                } else {
                    k = 193;
                }
                // Block i starts i * 192 bytes on, the size of six 32-byte records. After the
                // six-character header is cut off, the reply must still hold the 384 hex
                // characters of six records.
                sRet = DeviceCommand.readData(0x201000 + i * 192, k).substring(0x06);
                for (int j = 0; j < 6; j++) {
                    // hexIndex is the record's running number in lower-case hex with no padding; i
                    // = 2 and j = 3 give 15, written as f.
                    String hexIndex = Integer.toHexString(i * 6 + j);
                    LogModel.i("YT**DbY15Api", "0 sIndex:" + hexIndex);

                    // Record j covers characters j * 64 up to j * 64 + 64, which is 32 bytes.
                    String s = sRet.substring(j * 64, j * 64 + 64);
                    String sError = s.substring(14, 16);
                    // sError and sFaultCode are used only in the log line below.
                    String sFaultCode = s.substring(4, 5) + s.charAt(31);

                    // The argument order puts the app version into str17 and the literal FF into
                    // str19. Each record is stored with class 90.
                    insertFaultRecord(s, sH8Ver, "FF", sMfgNo, hexIndex, sFault, sO15Ver, cal, db, "90");

                    StringBuilder sb = new StringBuilder();
                    for (int t = 0; t < s.length() / 2; t++) {
                        sb.append(s.substring(t * 2, t * 2 + 2) + " ");
                    }
                    count++;
                    LogModel.i("YT**DbY15Api", hexIndex + "-" + sError + "," + s.substring(16, 22) + "," + sFaultCode);
                    // count caps a pass at 128 records. The 22 blocks hold 132 slots, so the last
                    // block stops after its second record (21 * 6 + 2 = 128).
                    if (count == 128) {
                        break;
                    }
                }
                if (count == 128) {
                    break;
                }
            }
        } finally {
            DatabaseHelper.getInstance(context).release();
        }
    }

    /**
     * Stores one version_data row per chip name for sMfgNo and replaces any earlier row of that
     * name. Five rows are written for every board, and five more when DeviceCommand.publicPcbType
     * is 0x20. The first five versions are read before any delete, so a failed read there leaves
     * the old rows untouched. The 0x20 reads happen only after those five rows are replaced.
     */
    public static void saveVersionData(Context context, String sMfgNo) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).acquire();
            String board_id = Y15Model.readSerialId();
            String h8 = Y15Model.readH8Info(false).getString("name");
            String u40 = Y15Model.readInvInfo(false).getString("name");
            String sdc = (String) Y15Model.readSdcInfo(false).get("name");
            String opb = (String) Y15Model.readOpbInfo(false).get("name");

            ContentValues values40 = new ContentValues();
            // MPUA/U8 holds the name from readH8Info and MPUA/U40 the name from readInvInfo read
            // above.
            db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "MPUA/U8"});
            values40.put("mfg", sMfgNo);
            values40.put("version_code", h8);
            values40.put("chip_name", "MPUA/U8");
            String sRunTime = YtUtils.formatDateByMode(20);
            values40.put("date", sRunTime);
            db.insert("version_data", null, values40);

            ContentValues values8 = new ContentValues();
            db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "MPUA/U40"});
            values8.put("mfg", sMfgNo);
            values8.put("version_code", u40);
            values8.put("chip_name", "MPUA/U40");
            sRunTime = YtUtils.formatDateByMode(20);
            values8.put("date", sRunTime);
            db.insert("version_data", null, values8);

            ContentValues valuesSdc = new ContentValues();
            db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "SDC"});
            valuesSdc.put("mfg", sMfgNo);
            valuesSdc.put("version_code", sdc);
            valuesSdc.put("chip_name", "SDC");
            sRunTime = YtUtils.formatDateByMode(20);
            valuesSdc.put("date", sRunTime);
            LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
            db.insert("version_data", null, valuesSdc);

            ContentValues valuesOpb = new ContentValues();
            db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "OPB"});
            valuesOpb.put("mfg", sMfgNo);
            valuesOpb.put("version_code", opb);
            valuesOpb.put("chip_name", "OPB");
            sRunTime = YtUtils.formatDateByMode(20);
            valuesOpb.put("date", sRunTime);
            LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
            db.insert("version_data", null, valuesOpb);

            ContentValues valuesSn = new ContentValues();
            db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "board_id"});
            valuesSn.put("mfg", sMfgNo);
            valuesSn.put("version_code", board_id);
            valuesSn.put("chip_name", "board_id");
            sRunTime = YtUtils.formatDateByMode(20);
            valuesSn.put("date", sRunTime);
            db.insert("version_data", null, valuesSn);

            if (DeviceCommand.publicPcbType == 0x20) {
                //YESS
                String yessInfo = Y15Model.readYessInfo(true).getString("name");
                // The name holds two versions separated by #. A value without # makes index 1
                // throw, and the catch below logs it after the first five rows are saved.
                String u9 = yessInfo.split("#")[0];
                String u10 = yessInfo.split("#")[1];

                //YESS_F
                String yessFInfo = Y15Model.readYessFInfo(true).getString("name");
                String sdcU1 = yessFInfo.split("#")[0];
                String sdcU2 = yessFInfo.split("#")[1];

                String pws = Y15Model.readPwsInfo(true).getString("name");

                ContentValues values9 = new ContentValues();
                db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "MPUA/U9"});
                values9.put("mfg", sMfgNo);
                values9.put("version_code", u9);
                values9.put("chip_name", "MPUA/U9");
                sRunTime = YtUtils.formatDateByMode(20);
                values9.put("date", sRunTime);
                LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
                db.insert("version_data", null, values9);

                ContentValues values10 = new ContentValues();
                db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "MPUA/U10"});
                values10.put("mfg", sMfgNo);
                values10.put("version_code", u10);
                values10.put("chip_name", "MPUA/U10");
                sRunTime = YtUtils.formatDateByMode(20);
                values10.put("date", sRunTime);
                LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
                db.insert("version_data", null, values10);

                ContentValues valuesSdc0 = new ContentValues();
                db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "SDC/U1"});
                valuesSdc0.put("mfg", sMfgNo);
                valuesSdc0.put("version_code", sdcU1);
                valuesSdc0.put("chip_name", "SDC/U1");
                sRunTime = YtUtils.formatDateByMode(20);
                valuesSdc0.put("date", sRunTime);
                LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
                db.insert("version_data", null, valuesSdc0);

                ContentValues valuesSdc1 = new ContentValues();
                db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "SDC/U2"});
                valuesSdc1.put("mfg", sMfgNo);
                valuesSdc1.put("version_code", sdcU2);
                valuesSdc1.put("chip_name", "SDC/U2");
                sRunTime = YtUtils.formatDateByMode(20);
                valuesSdc1.put("date", sRunTime);
                LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
                db.insert("version_data", null, valuesSdc1);

                ContentValues valuesPws = new ContentValues();
                db.execSQL("delete from version_data where mfg =? and chip_name=?", new String[]{sMfgNo, "PWS"});
                valuesPws.put("mfg", sMfgNo);
                valuesPws.put("version_code", pws);
                valuesPws.put("chip_name", "PWS");
                sRunTime = YtUtils.formatDateByMode(20);
                valuesPws.put("date", sRunTime);
                LogModel.i("YT**DbY15Api", "mfg:" + sMfgNo);
                db.insert("version_data", null, valuesPws);
            }
        } catch (Exception e) {
            LogModel.printLog("YT**DbY15Api", e);
        } finally {
            DatabaseHelper.getInstance(context).release();
        }
    }

    /**
     * Returns fault_description from the first faultdescription row whose mfc matches, or 无 when
     * no row matches. On an error the cursor is closed, the database released and the error
     * rethrown; on success both happen after the lookup.
     */
    public static String getFaultDescription(Context context, String mfc) {
        String description = "无";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseHelper.getInstance(context).acquire();
            cursor = database.rawQuery("select * from faultdescription where mfc=? ", new String[]{mfc});
            int len = cursor.getCount();
            if (len > 0) {
                int codeName = cursor.getColumnIndex("fault_code");
                int descName = cursor.getColumnIndex("fault_description");
                if (cursor.moveToNext()) {
                    description = cursor.getString(descName);
                    cursor.getString(codeName);
                }
            }
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).release();
            throw e;
        }
        cursor.close();
        DatabaseHelper.getInstance(context).release();

        return description;
    }
}

/*
 * Keeps firmware image data in the burn_data table, marking each row with a flag of "code" or
 * "data". importHexFile parses S3 record text into 256-byte blocks of hex text and stores them as
 * code rows. getChecksum reads those rows back in address order and totals their bytes.
 * generateDataRecords fills data rows from replies to commands sent through BurnProtocol, and
 * clearDataByFlag removes the rows of one flag. Every public method opens the database through
 * DatabaseHelper and calls closeDatabase in a finally block, so the open and close stay paired
 * even when the method throws.
 */
package com.garrilin.yt.activity.firmware;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.burn.BurnProtocol;
import app.database.DatabaseHelper;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BurnDataStore {
    /**
     * Used only to obtain the DatabaseHelper instance in each method.
     */
    private Context context;

    public BurnDataStore(Context context) {
        this.context = context;
    }

    // Splits the S3 records into 256-byte blocks, padding address gaps with FF
    public String importHexFile(String content) throws IOException {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            // This delete runs before beginTransaction, so it is not rolled back together with the
            // inserts below.
            db.execSQL("delete from burn_data where flag = ?", new String[]{"code"});
            StringBuffer stringBuffer = new StringBuffer();
            InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(content.getBytes()));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Stays empty unless a record at address FFFFFFA0 is seen; it is what the method
            // returns.
            String readString = "";
            db.beginTransaction();
            // oldAddress tracks the address of the last data byte copied, and address holds the
            // start of the block being filled; both begin at FFF00000.
            String oldAddress = "FFF00000";
            String address = "FFF00000";
            int dataLen = 0;
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Only S3 records, which carry a 32-bit address, are used; every other line is
                    // skipped.
                    if ("S3".equals(line.substring(0, 2))) {
                        // The byte count covers the 4 address bytes, the data and 1 checksum byte,
                        // which is why the copy loop below runs len - 5 times.
                        int len = Integer.parseInt(line.substring(2, 4), 16);
                        String address2 = line.substring(4, 12);
                        if ("FFFFFFA0".equals(address2)) {
                            // Keeps the 16 data bytes after the address as 32 hex characters; the
                            // record is still copied into the image below like any other.
                            readString = line.substring(12, 44);
                        }
                        // diff is 1 when this record starts right after the last copied byte; a
                        // diff of 0, 1 or a negative value adds no padding.
                        long diff = Long.parseLong(address2, 16) - Long.parseLong(oldAddress, 16);
                        // Short gap: the diff - 1 missing bytes become FF. For example, a last
                        // byte at hex 100010 and a record at 100014 give diff 4 and three FF
                        // bytes, for 100011 to 100013.
                        if (diff > 1 && diff < 256) {
                            for (int i = 1; i < diff; i++) {
                                stringBuffer.append("FF");
                                dataLen++;
                                // A gap can cross a block boundary, so the block is stored from
                                // inside the padding loop and address moves on by 256.
                                if (dataLen == 256) {
                                    storeCodeBlock(db, address, stringBuffer);
                                    // %x drops leading zeros, so stored addresses read like 100100
                                    // rather than 00100100.
                                    address = String.format("%x", Long.parseLong(address, 16) + 256).toUpperCase();
                                    stringBuffer = new StringBuffer();
                                    dataLen = 0;
                                }
                            }
                        } else if (diff >= 256) {
                            // Long gap: the current block is filled to 256 bytes with FF and
                            // stored, and a new block then starts at the record's address rounded
                            // down to a multiple of 256.
                            while (dataLen < 256) {
                                stringBuffer.append("FF");
                                dataLen++;
                            }
                            if (dataLen == 256) {
                                storeCodeBlock(db, address, stringBuffer);
                                stringBuffer = new StringBuffer();
                                dataLen = 0;
                            }
                            // Example: a record at hex 100350 gives block address 100300 and 0x50
                            // = 80 leading FF bytes, so the record's first byte lands at offset 80
                            // of the block.
                            address = String.format("%x", Long.parseLong(address2, 16) - (Long.parseLong(address2, 16) % 256)).toUpperCase();
                            long tmpAddress = Long.parseLong(address2, 16) % 256;
                            for (int i2 = 0; i2 < tmpAddress; i2++) {
                                stringBuffer.append("FF");
                                dataLen++;
                            }
                        }
                        for (int i3 = 0; i3 < len - 5; i3++) {
                            // After the loop oldAddress holds the last copied byte's address, and
                            // the next record's diff is measured from it.
                            oldAddress = String.format("%x", Long.parseLong(line.substring(4, 12), 16) + i3);
                            stringBuffer.append(line.substring((i3 * 2) + 12, (i3 * 2) + 14));
                            dataLen++;
                            if (dataLen == 256) {
                                storeCodeBlock(db, address, stringBuffer);
                                address = String.format("%x", Long.parseLong(address, 16) + 256).toUpperCase();
                                stringBuffer = new StringBuffer();
                                dataLen = 0;
                            }
                        }
                    }
                }
                // The last partial block is padded with FF to 256 bytes; nothing is stored if the
                // data ended exactly on a block boundary.
                if (dataLen > 0) {
                    while (dataLen < 256) {
                        stringBuffer.append("FF");
                        dataLen++;
                    }
                    storeCodeBlock(db, address, stringBuffer);
                }
                // Without this call, endTransaction rolls back every block inserted above.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return readString;
        } finally {
            DatabaseHelper.getInstance(this.context).closeDatabase();
        }
    }

    /**
     * Counts the matching rows first and deletes only when at least one exists; a flag with no
     * rows leaves the table untouched.
     */
    public void clearDataByFlag(String flag) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            cursor = db.rawQuery("select * from burn_data where flag = ?", new String[]{flag});
            if (!(cursor == null || cursor.getCount() == 0)) {
                db.execSQL("delete from burn_data where flag = ?", new String[]{flag});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    // Sum of all code bytes, with the unused rest of the 2 MB area counted as FF
    public String getChecksum() {
        Cursor cursor = null;
        int checkSum = 0;
        int byteCount = 0;
        try {
            cursor = DatabaseHelper.getInstance(context).openDatabase().rawQuery("select * from burn_data where flag=? order by address", new String[]{"code"});
            // With no code rows the result is an empty string instead of a checksum; the finally
            // block still closes the cursor and the database.
            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }
            int idData = cursor.getColumnIndex("data");
            LogModel.i("YT**RxModel", "cr:" + cursor.getCount());
            while (cursor.moveToNext()) {
                String data = cursor.getString(idData);
                // Each row is read two hex characters per byte; a trailing odd character would be
                // left out by the integer division.
                for (int j = 0; j < data.length() / 2; j++) {
                    checkSum += Integer.parseInt(data.substring(j * 2, (j * 2) + 2), 16);
                    byteCount++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        LogModel.i("YT**RxModel", "getCheckSum:" + String.format("%08X", checkSum + ((2097152 - byteCount) * 255)));
        // 2097152 is 2 × 1024 × 1024. Example: one stored block of 256 FF bytes gives 256 × 255 +
        // (2097152 − 256) × 255 = 534773760, printed as 1FE00000. While byteCount stays within
        // 2097152, the total is at most that value and fits in an int.
        return String.format("%08X", checkSum + ((2097152 - byteCount) * 255));
    }

    /**
     * Replaces all data rows with blocks read from the device. The inserts share one transaction,
     * so an exception from a command leaves none of the new rows.
     */
    public void generateDataRecords() throws Exception {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            db.execSQL("delete from burn_data where flag = ?", new String[]{"data"});
            try {
                db.beginTransaction();
                int block = 0;
                // 4100 / 32 is integer division giving 128, so blocks 0 to 127 cover 128 × 256
                // bytes, from hex 100000 to 107FFF.
                while (block < 4100 / 32) {
                    // Eight uppercase hex digits. For example, block 1 gives 00100100 and block
                    // 127 gives 00107F00.
                    String address = String.format("%08X", Long.parseLong("00100000", 16) + block * 256);
                    // The command is built as hex text (520901, the block address, then 00000100),
                    // converted to bytes, passed through BurnProtocol.appendChecksum, and turned
                    // back into text before it is sent.
                    String value = BurnProtocol.sendHexCommand(StringUtils.ByteArrayToString(BurnProtocol.appendChecksum(StringUtils.StringToByteArray("520901" + address + "00000100"))), 262);
                    // Drops the first 10 and last 2 characters of the reply text; a 524-character
                    // reply would leave 512, one 256-byte block.
                    String data = value.substring(10, value.length() - 2);
                    ContentValues val = new ContentValues();
                    val.put("address", address);
                    val.put("data", data);
                    val.put("flag", "data");
                    db.insert("burn_data", null, val);
                    block++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        Thread.sleep(100);
    }

    /** Stores one 256-byte code block under its address. */
    private static void storeCodeBlock(SQLiteDatabase db, String address, StringBuffer data) {
        // Callers reach this only once dataLen has reached 256, so every code row holds 512 hex
        // characters.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("data", data.toString());
        values.put("flag", "code");
        db.insert("burn_data", null, values);
    }
}

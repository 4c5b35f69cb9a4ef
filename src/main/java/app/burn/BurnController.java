/*
 * Burns firmware into a device over the serial port in stages, reporting each step through a
 * ProgressListener phase code and percentage. loadFirmware reads a bundled MOT asset and turns it
 * into S3 records. It stores them in the burn_data table as 512-byte hex blocks flagged code, with
 * holes filled with FF. runHandshake exchanges a fixed series of frames and switches the port to
 * 115200 baud; sendCodeRecords then writes every stored block, and verifyChecksum compares a sum
 * of those blocks with the sum the device reports. Every exchange goes through sendHex and
 * sendAndRead, and every database step brackets its work with the helper's acquire and release.
 */
package app.burn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.database.DatabaseHelper;

import app.device.YtUtils;

import util.NativeHandler;

/**
 * 烧录控制器：通过串口与设备握手，解析 MOT 固件并按块存入本地数据库，分块写入设备并校验，
 * 进度通过 {@link ProgressListener} 回调。
 */
public class BurnController {

    private final Context context;
    private final ProgressListener listener;
    private final boolean aborted = false;
    /**
     * Shared by storeSrecords and sendCodeRecords: a percentage is reported only when it differs
     * from the last one reported, so repeats are dropped; it is never reset between phases.
     */
    private int lastProgress = 0;

    public BurnController(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reads as many reply bytes as the expected hex holds (two characters per byte) and compares
     * the uppercase hex reply with it; an empty expectation skips the comparison, and a longer or
     * different reply raises the comm_error message.
     */
    private void verifyResponse(String cmdHex, String expectedHex) throws Exception {
        String result = sendHex(cmdHex.replace(" ", ""), expectedHex.length() / 2);
        if (!expectedHex.isEmpty() && !expectedHex.equals(result)) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
        }
    }

    /** 在字节串末尾追加一个字节的补码校验和。 */
    public static String appendChecksum(String input) {
        byte[] bytes = StringUtils.StringToByteArray(input);
        byte[] result;
        if (bytes != null) {
            int len = bytes.length;
            result = new byte[len + 1];
            System.arraycopy(bytes, 0, result, 0, bytes.length);
            // The sum stays in 0..255 because each signed byte adds between -128 and 127, so one
            // correction of 256 per step is enough; byte 0x80 reads as -128, so from 0 the sum
            // drops to -128 and is corrected to 128.
            int sum = 0;
            for (byte b : bytes) {
                sum += b;
                if (sum > 255) sum -= 256;
                else if (sum < 0) sum += 256;
            }
            // The added byte makes all bytes together sum to 0 modulo 256: for "12 34" the sum is
            // 0x46 and the checksum 0xBA, while a zero sum gives a zero checksum.
            result[len] = (byte)((sum != 0 ? 256 - sum : sum) & 0xFF);
        } else {
            result = null;
        }
        return StringUtils.ByteArrayToString(result);
    }

    /** 解析 S3 记录，按 512 字节分块存入 burn_data，地址空隙以 FF 填充。 */
    private void storeSrecords(String records) throws IOException {
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getInstance(context).acquire();
            // The old code blocks are deleted before the transaction begins, so the delete stands
            // even when parsing later fails and the inserts roll back.
            db.execSQL("delete from burn_data where flag = ?", new String[]{"code"});

            StringBuilder binBuf = new StringBuilder();
            int binSize = 0;
            long binAddr;
            // startAddr is where the block being filled begins; curAddr is the address of the last
            // data byte placed, against which the next record's address is measured. Both start at
            // FFF80000, a multiple of 512.
            String startAddr = "FFF80000";
            String curAddr = "FFF80000";
            int totalLines = 0;
            int processedLines = 0;
            int pct = 0;

            listener.onProgress(101, 33);
            // The records are read once only to count lines for the progress denominator, then
            // read again through a fresh reader for parsing.
            ByteArrayInputStream bis = new ByteArrayInputStream(records.getBytes());
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader br = new BufferedReader(isr);
            listener.onProgress(101, 36);
            while (br.readLine() != null) totalLines++;

            bis = new ByteArrayInputStream(records.getBytes());
            isr = new InputStreamReader(bis);
            br = new BufferedReader(isr);
            String line;
            db.beginTransaction();
            try {
                while ((line = br.readLine()) != null) {
                    // Only S3 records, which carry four-byte addresses, are parsed: characters 2
                    // to 4 hold the byte count, 4 to 12 the address, and data starts at 12; other
                    // lines only advance the progress.
                    if ("S3".equals(line.substring(0, 2))) {
                        int bytesPerLine = Integer.valueOf(line.substring(2, 4), 16);
                        String lineAddr = line.substring(4, 12);
                        // A record that directly follows the last byte gives a gap of 1; a gap of
                        // 0 or below is treated the same, with no filler.
                        long gap = Long.valueOf(lineAddr, 16) - Long.valueOf(curAddr, 16);
                        if (gap <= 1 || gap >= 512) {
                            // A gap of 512 or more closes the current block with FF padding and
                            // opens one at the record address rounded down to a multiple of 512,
                            // with FF before its first byte: for FFF80A10 the offset is 0x10, so
                            // the block starts at FFF80A00 with 16 FF bytes.
                            if (gap >= 512) {
                                while (binSize < 512) { binBuf.append("FF"); binSize++; }
                                if (binSize == 512) {
                                    storeCodeBlock(db, startAddr, binBuf);
                                    binBuf = new StringBuilder();
                                    binSize = 0;
                                }
                                int offset = (int)(Long.valueOf(lineAddr, 16) % 512);
                                binAddr = Long.valueOf(lineAddr, 16) - (long)offset;
                                startAddr = String.format("%X", binAddr);
                                for (int i = 0; i < offset; i++) { binBuf.append("FF"); binSize++; }
                            }
                        } else {
                            // A small hole of gap - 1 bytes is filled with FF, so a gap of 4 adds
                            // three FF bytes; a block that the filler completes is stored.
                            for (int i = 1; i < gap; i++) {
                                binBuf.append("FF"); binSize++;
                                if (binSize == 512) {
                                    storeCodeBlock(db, startAddr, binBuf);
                                    binAddr = Long.valueOf(startAddr, 16) + 512;
                                    startAddr = String.format("%X", binAddr);
                                    binBuf = new StringBuilder();
                                    binSize = 0;
                                }
                            }
                        }

                        // The byte count includes four address bytes and one checksum byte, so a
                        // count of 0x15 carries 16 data bytes; curAddr follows each byte as it is
                        // added.
                        for (int j = 0; j < bytesPerLine - 5; j++) {
                            curAddr = String.format("%X", Long.valueOf(line.substring(4, 12), 16) + (long)j);
                            binBuf.append(line.substring(12 + j * 2, 14 + j * 2));
                            binSize++;
                            // A full block is stored and the next one starts 512 bytes higher, for
                            // example FFF80000 then FFF80200, written as unpadded uppercase hex.
                            if (binSize == 512) {
                                storeCodeBlock(db, startAddr, binBuf);
                                binAddr = Long.valueOf(startAddr, 16) + 512;
                                startAddr = String.format("%X", binAddr);
                                binBuf = new StringBuilder();
                                binSize = 0;
                            }
                        }
                    }
                    // Parsing progress runs from 40 to 99 because the count is taken before the
                    // increment: with 200 lines, the line at index 100 gives 100/200*60+40 = 70.
                    pct = (int)(processedLines * 1.0f / totalLines * 60) + 40;
                    processedLines++;
                    if (lastProgress != pct) {
                        lastProgress = pct;
                        listener.onProgress(101, pct);
                    }
                }
                // A partly filled last block is padded to 512 bytes with FF and stored.
                if (binSize > 0) {
                    while (binSize < 512) { binBuf.append("FF"); binSize++; }
                    storeCodeBlock(db, startAddr, binBuf);
                }
                // Reached only when every line parsed, so an exception in the loop undoes all
                // blocks inserted by this call.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // Released in finally so the acquire is balanced even when parsing throws.
            DatabaseHelper.getInstance(context).release();
        }
        listener.onProgress(101, 90);
    }

    /** Stores one 512-byte code block under its start address. */
    private static void storeCodeBlock(SQLiteDatabase db, String address, StringBuilder data) {
        // Rows flagged code are what sendCodeRecords and computeUserSum read back.
        ContentValues cv = new ContentValues();
        cv.put("address", address);
        cv.put("data", data.toString());
        cv.put("flag", "code");
        db.insert("burn_data", null, cv);
    }

    public static String sendAndRead(byte[] txData, int readLen) throws Exception {
        // Empty input returns null without touching the port; a missing or disconnected port
        // raises comm_error.
        if (txData == null || txData.length == 0) return null;
        
        ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
        if (serialPort == null || !serialPort.getConnectionStatus()) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
        }

        StringBuilder resultBuf = new StringBuilder();
        // Both hardware buffers are purged before writing so stale bytes are not read as part of
        // this reply.
        serialPort.purgeHwBuffers(true, true);
        Thread.sleep(1L);
        serialPort.write(txData);

        byte[] rxBuf = new byte[readLen];
        // Polls up to 1000 times with a 1 ms sleep after each short read; it returns once at least
        // readLen bytes are gathered, possibly more if a read brings extra, and throws comm_error
        // if the last poll is still short.
        for (int i = 0; i < 1000; i++) {
            int len = serialPort.read(rxBuf);
            for (int j = 0; j < len; j++) {
                resultBuf.append(String.format("%02X", rxBuf[j] & 0xFF));
            }
            if (resultBuf.length() / 2 >= readLen) break;
            Thread.sleep(1L);
            if (i == 999) {
                throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
            }
        }
        return resultBuf.toString();
    }

    private String sendHex(String hexStr, int readLen) throws Exception {
        if (hexStr == null || hexStr.isEmpty()) return null;
        // Spaces are stripped and each pair of hex digits becomes one byte, so "01 00 01 00 FF 03"
        // sends six bytes; an odd trailing digit is dropped by the integer division.
        String hex = hexStr.replace(" ", "");
        int len = hex.length() / 2;
        byte[] txData = new byte[len];
        for (int i = 0; i < len; i++) {
            txData[i] = (byte)(Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        }
        return sendAndRead(txData, readLen);
    }

    /**
     * Adds every byte of the rows flagged data in address order and returns the total as eight
     * uppercase hex digits, or an empty string when no such row exists.
     */
    private String computeDataSum(Context context) {
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).acquire()
                    .rawQuery("select * from burn_data where flag=? order by address",
                            new String[]{"data"});
            if (cursor == null || cursor.getCount() == 0) return "";
            int colIdx = cursor.getColumnIndex("data");
            int sum = 0;
            int count = 0;
            LogModel.i("YT**Rx66Model", "cr," + cursor.getCount());
            while (cursor.moveToNext()) {
                String row = cursor.getString(colIdx);
                for (int i = 0; i < row.length() / 2; i++) {
                    sum += Integer.parseInt(row.substring(i * 2, i * 2 + 2), 16);
                    count++;
                }
            }
            LogModel.i("YT**Rx66Model", "value," + String.format("%08X", sum));
            LogModel.i("YT**Rx66Model", "count," + count);
            String sumHex = String.format("%08X", sum);
            LogModel.i("YT**Rx66Model", "data sum," + sumHex);
            return sumHex;
        } finally {
            if (cursor != null) cursor.close();
            DatabaseHelper.getInstance(context).release();
        }
    }

    /**
     * Same byte sum over the code rows, where count includes the FF filler stored inside blocks.
     */
    private String computeUserSum(Context context) {
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).acquire()
                    .rawQuery("select * from burn_data where flag=? order by address",
                            new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) return "";
            int colIdx = cursor.getColumnIndex("data");
            int sum = 0;
            int count = 0;
            LogModel.i("YT**Rx66Model", "cr," + cursor.getCount());
            while (cursor.moveToNext()) {
                String row = cursor.getString(colIdx);
                for (int i = 0; i < row.length() / 2; i++) {
                    sum += Integer.parseInt(row.substring(i * 2, i * 2 + 2), 16);
                    count++;
                }
            }
            LogModel.i("YT**Rx66Model", "value," + String.format("%08X", sum));
            LogModel.i("YT**Rx66Model", "count," + count);
            // 未写入的字节按 FF 计入（总容量 0x100000 字节）
            String userSumHex = String.format("%08X", sum + (0x100000 - count) * 0xFF);
            LogModel.i("YT**Rx66Model", "user sum," + userSumHex);
            return userSumHex;
        } finally {
            if (cursor != null) cursor.close();
            DatabaseHelper.getInstance(context).release();
        }
    }

    public void verifyChecksum() throws Exception {
        listener.onProgress(203, 0);
        // Computed before the query; with no code rows it is an empty string, which never equals
        // the eight-digit device value, so the check fails.
        String userSum = computeUserSum(context);
        String userSumRsp = sendHex("01 00 02 4D 00 B1 03", 6);
        listener.onProgress(203, 50);
        // The first reply is sent back as the next command. Characters 8 to 16 of its reply are
        // bytes 4 to 7, the device sum. A mismatch fails the burn.
        if (!userSum.equals(sendHex(userSumRsp, 10).substring(8, 16))) {
            LogModel.i("YT**Rx66Model", "checkSum error");
            throw new Exception("验证失败");
        }

        // The data-flag sum is computed and logged, then the second query runs the same
        // reply-as-next-command exchange.
        computeDataSum(context);
        sendHex(sendHex("01 00 02 4D 20 91 03", 6), 10);
        listener.onProgress(203, 95);
    }

    public void sendCodeRecords() throws Exception {
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).acquire()
                    .rawQuery("select * from burn_data where flag = ? order by address",
                            new String[]{"code"});
            // No stored code blocks raises file_error, so the blocks must have been stored by
            // loadFirmware first.
            if (cursor == null || cursor.getCount() == 0) throw new Exception(context.getString(R.string.file_error));
            int addrIdx = cursor.getColumnIndex("address");
            int dataIdx = cursor.getColumnIndex("data");
            int idx = 0;
            while (cursor.moveToNext()) {
                String addr = cursor.getString(addrIdx);
                String flash = cursor.getString(dataIdx);
                // The end address is the block's last byte: FFF80000 gives FFF801FF.
                String endAddr = String.format("%08X", Long.parseLong(addr, 16) + 511L);
                // Each block goes out as two frames, an address-range frame opened by 01 and then
                // the 512 data bytes opened by 81; each body carries an appendChecksum byte, ends
                // with 03, and waits for a six-byte reply.
                String dfFlashReq = appendChecksum("00 09 13" + addr + endAddr);
                sendHex("01" + dfFlashReq + "03", 6);
                String writeDfReq = appendChecksum("02 01 13" + flash);
                sendHex("81" + writeDfReq + "03", 6);
                // Counts blocks already sent, so it stays at or below 94: with 40 blocks, index 20
                // gives 47.
                int percent = (int)(idx * 1.0f / cursor.getCount() * 95);
                idx++;
                if (lastProgress != percent) {
                    lastProgress = percent;
                    listener.onProgress(202, percent);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            DatabaseHelper.getInstance(context).release();
        }
    }

    public void loadFirmware(String devicePath) throws Exception {
        // Progress phase 101 steps through 20, 25 and 30 here, and storeSrecords carries it on to
        // 90.
        byte[] motBytes = YtUtils.readAssetBytes("INVSG1R00000.mot", context);
        listener.onProgress(101, 20);
        String mot = NativeHandler.parseMOT(context, motBytes);
        listener.onProgress(101, 25);
        String srecords = BurnProtocol.parseFirmwareJson(mot, context);
        listener.onProgress(101, 30);
        storeSrecords(srecords);
    }

    public void runHandshake() throws Exception {
        // Waits two seconds first; most steps only wait for a reply of the given length, while the
        // first two replies are checked.
        Thread.sleep(2000L);
        listener.onProgress(201, 0);
        // Ten zero bytes must be answered with exactly the single byte 00.
        verifyResponse("00 00 00 00 00 00 00 00 00 00", "00");

        listener.onProgress(201, 5);
        String scanRsp = sendHex("55", 1);
        // The reply must be exactly C1; otherwise the burn stops with a message ending in the
        // reply received.
        if (!scanRsp.equals("C1")) {
            throw new Exception("PCB板程式不匹配\n-" + scanRsp);
        }

        listener.onProgress(201, 10);
        sendHex("01 00 01 38 C7 03", 6);
        appendChecksum("00 01 38");
        listener.onProgress(201, 15);
        sendHex("81 00 01 38 C7 03", 30);

        listener.onProgress(201, 20);
        sendHex("01 00 02 36 00 C8 03", 6);
        listener.onProgress(201, 25);
        sendHex("01 00 09 32 00 F4 24 00 07 27 0E 00 71 03", 6);
        listener.onProgress(201, 30);
        sendHex("81 00 01 32 CD 03", 14);
        listener.onProgress(201, 35);
        sendHex("01 00 05 34 00 01 C2 00 04 03", 6);
        listener.onProgress(201, 40);
        // The port switches to 115200 baud between two 100 ms pauses, and every frame after that
        // goes out at the new rate.
        Thread.sleep(100L);
        listener.onProgress(201, 43);
        new SerialModel(context).change(SerialModel.BPS_115200N81);
        listener.onProgress(201, 46);
        Thread.sleep(100L);
        listener.onProgress(201, 50);
        sendHex("01 00 01 00 FF 03", 6);
        listener.onProgress(201, 55);
        sendHex("01 00 01 2C D3 03", 6);
        listener.onProgress(201, 60);
        sendHex("81 00 01 2C D3 03", 6);
        listener.onProgress(201, 65);
        sendHex("01 00 01 3A C5 03", 6);
        listener.onProgress(201, 70);
        sendHex("81 00 01 3A C5 03", 64);
        listener.onProgress(201, 75);
        sendHex("01 00 01 4F B0 03", 6);
        listener.onProgress(201, 80);
        sendHex("81 00 01 4F B0 03", 19);
        listener.onProgress(201, 85);
        listener.onProgress(201, 90);
        sendHex("01 00 02 50 00 AE 03", 6);
        listener.onProgress(201, 95);
        listener.onProgress(201, 100);
    }

    /**
     * Phase codes used here are 101 for loading, 201 for the handshake, 202 for sending blocks and
     * 203 for verification; progress is a percentage within the phase.
     */
    public interface ProgressListener {
        void onProgress(int phase, int progress);
    }
}

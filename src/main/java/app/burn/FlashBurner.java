/*
 * Prepares firmware blocks and sends them to a chip over a serial port. loadAndBurn decodes a
 * bundled hex asset and passes it to writeHex. writeHex splits the Intel HEX text into
 * address-tagged blocks and stores them, with extra blocks from a per-manufacturer text file, as
 * rows flagged "code" in the burn_data table. sendFirmware, writeProtectedData and verifyFlash
 * read those rows in address order and send each one through sendHex and transceive, which turn
 * hex text into bytes, write them to the port and collect the reply as hex; connectChip and
 * initDevice send fixed command sequences over the same path. All methods report through
 * ProgressListener and share the verbose, delay and lastProgress fields, so the method that ran
 * last sets logging and the round count.
 */
package app.burn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.database.DatabaseHelper;

import app.device.YtUtils;

import app.device2.MemoryMapConverter;

import util.NativeHandler;

public class FlashBurner {
    private final Context context;
    private final ProgressListener listener;
    /**
     * When true, sendHex logs each sent and received hex string and transceive logs its round
     * count; initDevice and connectChip set it true, while writeHex, sendFirmware,
     * writeProtectedData and verifyFlash set it false.
     */
    private boolean verbose = true;
    /**
     * delay is passed as nSendTimes by the command methods (50 in connectChip and initDevice, 0 in
     * sendFirmware and verifyFlash); lastProgress keeps the last reported value so equal values
     * are not sent twice, and every method shares it.
     */
    private int delay, lastProgress = 0;

    public FlashBurner(Context ctx, ProgressListener lis) {
        context = ctx;
        listener = lis;
    }

    /**
     * Stores the HEX data as rows of roughly targetLength bytes, replacing earlier code rows; all
     * inserts run in one transaction that is committed only if the whole method, including the
     * manufacturer-file rows, finishes without an exception.
     */
    private void writeHex(String fileStr, int targetLength) throws IOException {
        // extended holds the four digits from the last extended-address record; address is
        // extended plus the offset of the block's first data record, e.g. "0800" and "4000" give
        // "08004000".
        String address = "", extended = "";
        int step = 0;
        boolean endOfBlock;
        StringBuilder data = new StringBuilder();
        String line;
        int curCount = 0;

        SQLiteDatabase db = null;
        BufferedReader reader;
        boolean inTransaction = false;
        try {
            verbose = false;
            db = DatabaseHelper.getInstance(context).acquire();
            // The delete runs before the transaction, so a later failure leaves no code rows and
            // the read methods then throw file_error.
            db.execSQL("delete from burn_data where flag = ?", new String[]{"code"});
            listener.onProgress(101, 33);//检验Hex文件
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileStr.getBytes())));
            listener.onProgress(101, 36);//检验Hex文件
            int s = 0;
            // This first pass only counts lines into s, which scales the progress formula; the
            // reader is rebuilt below because this pass used it up.
            while ((line = reader.readLine()) != null) {
                s++;
            }
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileStr.getBytes())));
            db.beginTransaction();
            inTransaction = true;
            while ((line = reader.readLine()) != null) {
                endOfBlock = false;
                // An extended-address record ends the current block, since the data that follows
                // has a new upper address, and keeps the four digits at columns 9 to 12.
                if (line.startsWith(":02000004")) {
                    extended = line.substring(9, 13);
                    if (data.length() != 0)
                        endOfBlock = true;
                } else if (line.startsWith(":00000001")) {
                    LogModel.i("YT**Gd32_407Model", "end");
                    if (data.length() != 0)
                        endOfBlock = true;
                } else if (line.startsWith(":040000") && !line.startsWith("00", 7)) {
                    LogModel.i("YT**Gd32_407Model", ":040000");
                } else {
                    // Only the first record of a block sets its address; later records are
                    // appended as if they follow it directly.
                    if (curCount == 0)
                        address = extended + line.substring(3, 7);
                    // The byte count comes from columns 1-2 and each byte is two hex characters
                    // from column 9 on, e.g. count 0x10 copies 32 characters.
                    int count = Integer.valueOf(line.substring(1, 3), 16);
                    for (int i = 0; i < count; i++) {
                        data.append(line.substring(9 + 2 * i, 9 + 2 * i + 2));
                        curCount++;
                        // The flag is checked per byte, but the block is written only after the
                        // whole line, so it keeps every byte of the record in which targetLength
                        // was reached.
                        if (curCount == targetLength)
                            endOfBlock = true;
                    }
                }
                if (endOfBlock) {
                    if (verbose)
                        LogModel.d("YT**Gd32_407Model", "address," + address);

                    if (verbose)
                        LogModel.d("YT**Gd32_407Model", "value," + data);

                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("data", data.toString());
                    values.put("flag", "code");
                    db.insert("burn_data", null, values);

                    curCount = 0;
                    data = new StringBuilder();
                }
                // Progress runs from 40 toward 100 over s lines plus the 64 extra rows at 8 steps
                // each; e.g. s = 1000 and step = 500 give (int)(0.6*500*100/1510) + 40 = 59.
                int process = (int) (0.6f * (step++) * 100 / (510 + s)) + 40;
                if (lastProgress != process) {
                    lastProgress = process;
                    listener.onProgress(101, lastProgress);
                }
            }

            MyApplication app = MyApplication.getInstance();
            String manufacturer = app.getManufacturer();
            // Manufacturer rows are added only when a manufacturer is set; the file's lines are
            // joined without separators.
            if (!"".equals(manufacturer)) {
                FileInputStream bufferedInputStream = context.openFileInput(manufacturer + ".txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"));
                String s1 = "";
                StringBuilder str = new StringBuilder();
                while ((s1 = br.readLine()) != null) {
                    str.append(s1);
                }
                bufferedInputStream.close();

                String all = str.toString();
                String front;
                // Text longer than 0x4000 characters: the first 0x1800 characters become 24 rows
                // of 256 hex characters (128 bytes) at 0x080E0000 plus 0x80 per row, and only the
                // rest is remapped.
                if (all.length() > 0x4000) {
                    front = all.substring(0, 0x1800);
                    for (int i = 0; i < 24; i++) {
                        String fr = front.substring(i * 256, (i + 1) * 256);
                        String u = String.format("%08X", 0x080E0000 + i * 0x80);
                        ContentValues values = new ContentValues();
                        values.put("address", u);
                        values.put("data", fr);
                        values.put("flag", "code");
                        db.insert("burn_data", null, values);
                    }
                    s1 = MemoryMapConverter.remapHexData(context, all.substring(0x1800));
                } else {
                    s1 = MemoryMapConverter.remapHexData(context, str.toString());
                }

                // Writes 64 rows of 128 bytes from 0x080F0000 upward, so the remapped text must
                // hold at least 16384 characters, or substring throws
                // StringIndexOutOfBoundsException and nothing is committed.
                for (int i = 0; i < 64; i++) {
                    String data1 = s1.substring(i * 256, (i + 1) * 256);
                    String u = String.format("%08X", 0x080F0000 + i * 0x80);
                    ContentValues values = new ContentValues();
                    values.put("address", u);
                    values.put("data", data1);
                    values.put("flag", "code");
                    db.insert("burn_data", null, values);
                    // step grows by 8 per row, so with s = 1000 the last row reports
                    // (int)(0.6*1504*100/1510) + 40 = 99.
                    int process = (int) (0.6f * step * 100 / (510 + s)) + 40;
                    step += 8;
                    if (lastProgress != process) {
                        lastProgress = process;
                        listener.onProgress(101, lastProgress);
                    }
                }
            }
            // Only this call marks the transaction successful; an exception above reaches finally
            // unmarked, so endTransaction rolls all inserts back.
            db.setTransactionSuccessful();
        } finally {
            try {
                // inTransaction guards against failures before beginTransaction; release sits in
                // the inner finally so it runs even if endTransaction throws.
                if (inTransaction) {
                    db.endTransaction();
                }
            } finally {
                DatabaseHelper.getInstance(context).release();
            }
        }
    }

    /**
     * 发送16进制命令,校验返回指令
     *
     * @param sendStr        要发送数据的字符串
     * @param expectedReturn 要返回数据的期望值
     */
    private String sendAndVerify(String sendStr, String expectedReturn, int interval) throws Exception {
        // The expected reply also sets how many bytes to wait for, half its hex length, so "79"
        // waits for one byte.
        sendStr = sendStr.replaceAll(" ", "");
        expectedReturn = expectedReturn.replaceAll(" ", "");
        String received = sendHex(sendStr, expectedReturn.length() / 2, interval);
        // With an empty expected reply the command is sent, zero bytes are awaited and nothing is
        // checked.
        if (expectedReturn.isEmpty())
            return "";

        // Any other reply, including an early "1F" from transceive, throws comm_error with the " -
        // C" suffix.
        if (!expectedReturn.equals(received)) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error) + " - C");
        }
        return received;
    }

    /**
     * 计算指令的校验和
     *
     * @param strIn 需要进行校验和的字符串
     * @param flag  是否获取反码形式
     * @return 校验和结果
     */
    public String checksum(String strIn, boolean flag) {
        // XORs every returned byte; a null array leaves the result 0, giving "00".
        byte[] sourceBytes = StringUtils.StringToByteArray(strIn);
        int checksum = 0;
        // 将字节数组循环进行异或,并获得校验位
        if (null != sourceBytes) {
            for (byte check : sourceBytes) {
                checksum ^= check;
            }
        }
        if (flag) {
            // 255 - v is the bitwise complement modulo 256, and the & 0xFF below also handles a
            // negative XOR from sign-extended bytes; e.g. bytes 0x12 and 0x34 give "26", or "D9"
            // with flag set.
            checksum = 255 - checksum;
        }
        // 转换为16进制,如果不够两位自动补零
        return String.format("%02X", checksum & 0xFF);
    }

    /**
     * 写代码
     */
    public void sendFirmware() throws Exception {
        // Sends every stored code row in ascending address order as a three-step write exchange,
        // each step needing a 79 reply; any other reply or a timeout throws, and rows already sent
        // are not resent or undone.
        verbose = false;
        String address, data, sendData;
        int percent, i = 0;
        delay = 0;
        Cursor cursor = null;
        try {
            // The acquire here is matched by release in the finally block, whether the query
            // succeeds or throws.
            cursor = DatabaseHelper.getInstance(context).acquire().rawQuery("select * from burn_data where flag = ? order by address", new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            int indexAddress = cursor.getColumnIndex("address");
            int indexData = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                // 1.发送写代码指令
                sendAndVerify("31 CE", "79", delay);
                // 2.发送待写内存的起始地址
                address = cursor.getString(indexAddress);
                // The address goes out with its XOR checksum appended, e.g. "08000000" becomes
                // "0800000008".
                sendAndVerify(address + checksum(address, false), "79", delay);
                // 3.发送写代码数据
                data = cursor.getString(indexData);
                // The length byte is the byte count minus one, so a 128-byte row starts with "7F";
                // the checksum covers length and data together.
                sendData = String.format("%02X", data.length() / 2 - 1) + data;
                sendData += checksum(sendData, false);
                LogModel.i("YT**Gd32_407Model", "len," + String.format("%02X", data.length() / 2 - 1) + "==>sendData:" + sendData);
                sendAndVerify(sendData, "79", delay);
                // 进度条更新
                percent = (int) (i * 1f / cursor.getCount() * 99);
                i++;
                if (lastProgress != percent) {
                    lastProgress = percent;
                    listener.onProgress(202, percent);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).release();
        }
        listener.onProgress(202, 100);
    }


    /**
     * Needs the manufacturer text file that writeHex later reads, decodes the bundled asset
     * through NativeHandler.parseMOT and BurnProtocol.parseFirmwareJson, then stores it with
     * burnType as the block length.
     */
    public void loadAndBurn(String mpcsfPath, int burnType) throws Exception {
        File file = new File(context.getFilesDir(), MyApplication.getInstance().getManufacturer() + ".txt");
        if (!file.exists()) {
            throw new Exception("参数检验文件丢失，请退出后重试");
        }
        listener.onProgress(101, 15);
        String fileStr = "";

        byte[] byteB = null;
        byteB = YtUtils.readAssetBytes("MPCSF1R03000.hex", context);
        listener.onProgress(101, 20);

        fileStr = NativeHandler.parseMOT(context, byteB);

        listener.onProgress(101, 25);
        fileStr = BurnProtocol.parseFirmwareJson(fileStr, context);
        listener.onProgress(101, 30);
        writeHex(fileStr, burnType);
    }

    /**
     * 发送并接收单片机有回应的指令
     *
     * @param byteSend     需要发送的字节数组（为空则返回null）
     * @param nReceiveSize 期望接收的字节数
     * @param nSendTimes   读取回应的轮数（非50/100/200/500时取200）；为50/100/200时逐字节发送
     * @return 返回接收到的数据
     */
    public String transceive(byte[] byteSend, int nReceiveSize, int nSendTimes) throws Exception {
        // Empty input returns null without touching the port.
        if (null == byteSend || byteSend.length == 0) {
            return null;
        }

        ISerialPort iSerialPort = MyApplication.getInstance().getSerialPort();
        if (null == iSerialPort || !iSerialPort.getConnectionStatus()) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error) + " - P");
        }

        // Each read fills at most nReceiveSize bytes into reChar; tempData builds the reply as
        // uppercase hex across rounds.
        byte[] reChar = new byte[nReceiveSize];        // 定义返回值组
        int n = 0;
        int lastRound = 0;
        int numRead;
        StringBuilder tempData = new StringBuilder();
        // Only 50, 100, 200 and 500 are kept as round limits; any other value, such as 0 or 1,
        // gives 200 rounds.
        int maxRounds = nSendTimes;
        if (nSendTimes != 50 && nSendTimes != 100 && nSendTimes != 200 && nSendTimes != 500)
            maxRounds = 200;

        // 清空串口收发缓冲区
        iSerialPort.purgeHwBuffers(true, true);
        Thread.sleep(1);
        // For 50, 100 and 200 the command is written one byte per call; 500 and every other value
        // write the whole array at once.
        if (50 == nSendTimes || 100 == nSendTimes || 200 == nSendTimes) {
            for (byte b : byteSend) iSerialPort.write(new byte[]{b});  // 通过串口发送命令.
        } else {
            iSerialPort.write(byteSend);  // 通过串口发送命令.
        }
        Thread.sleep(1);
        // Each round reads once and then sleeps 2 ms, so 200 empty rounds wait at least about 400
        // ms before failing.
        while (n < maxRounds) {
            numRead = iSerialPort.read(reChar);
            for (int i = 0; i < numRead; i++) {
                tempData.append(String.format("%02X", reChar[i] & 0xff));
            }
            if (nSendTimes != 0 && tempData.length() > 0) {
                LogModel.i("YT**Gd32_407Model", "reChar," + tempData);
            }
            // A reply that is exactly the single byte 1F is returned at once, without waiting for
            // nReceiveSize bytes.
            if ("1F".equals(tempData.toString())) {
                return "1F";
            }
            // Stops once at least nReceiveSize bytes have arrived; several reads can add up past
            // that, and all of their bytes are returned.
            if (tempData.length() / 2 >= nReceiveSize) {
                break;
            }
            Thread.sleep(2);
            lastRound = n;
            n++;
        }
        if (verbose) LogModel.i("YT**Gd32_407Model", "2,n," + lastRound);
        // Fewer bytes than requested after the last round throws comm_error with the " - L"
        // suffix.
        if (tempData.length() / 2 < nReceiveSize) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error) + " - L");
        }

        return tempData.toString();
    }

    /**
     * 发送字符串并等待回应
     *
     * @param hexString    待发送的字符串
     * @param nReceiveSize 期望接收的字节数
     * @param nSendTimes   读取回应的轮数，见 transceive
     * @return 返回单片机返回的数据.
     */
    synchronized public String sendHex(String hexString, int nReceiveSize, int nSendTimes) throws Exception {
        // Synchronized, so calls on one instance do not interleave their writes and reads on the
        // shared port.
        String reHexStr;
        byte[] byteBuffer;

        if (hexString == null || hexString.isEmpty())
            return null;

        hexString = hexString.replace(" ", "");
        // Each pair of hex digits becomes one byte, e.g. "7F7F" gives two 0x7F bytes; a trailing
        // odd digit is dropped and a non-hex pair throws NumberFormatException.
        byteBuffer = new byte[hexString.length() / 2];      // 定义待发送指令数组
        for (int i = 0; i < byteBuffer.length; i++) {
            byteBuffer[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }

        if (verbose) LogModel.i("YT**Gd32_407Model", "se," + hexString);
        reHexStr = transceive(byteBuffer, nReceiveSize, nSendTimes);

        if (verbose) LogModel.i("YT**Gd32_407Model", "re," + reHexStr);

        return reHexStr;
    }

    /**
     * 发送芯片配置指令序列，各步骤出错时仅记录日志
     */
    public void initDevice() throws InterruptedException {
        // delay 50 makes each command a byte-by-byte write with up to 50 read rounds; replies are
        // never compared, and a missing reply skips the rest of its group and is only logged.
        delay = 50;
        verbose = true;

        //Get Version
        try {
            sendHex("7F 7F", 1, 50);
            sendHex("11 EE", 1, delay);
            sendHex("1F FE C0 00 21", 1, delay);
            // The 16-byte read uses 100 rounds instead of delay.
            sendHex("0F F0", 16, 100);
        } catch (Exception ignore) {
            LogModel.printLog("YT**Gd32_407Model", ignore);
        }
        listener.onProgress(203, 85);
        // P1_IPRW[31:0] IAP 参数配置.
        try {
            sendHex("11 EE", 1, delay);
            sendHex("1F FF C0 00 20", 1, delay);
            sendHex("0F F0", 16, 100);
        } catch (Exception ignore) {
            LogModel.printLog("YT**Gd32_407Model", ignore);

        }
        listener.onProgress(203, 90);
        Thread.sleep(10);
        try {
            sendHex("31 CE", 1, delay);
            sendHex("1F FF C0 00 20", 1, delay);
            sendHex("0F EF AB 10 55 EF AA 10 55 FF 3F 00 C0 FF 3F 00 C0 0E", 1, delay);
        } catch (Exception ignore) {
            LogModel.printLog("YT**Gd32_407Model", ignore);
        }
        listener.onProgress(203, 95);

        // Progress ends at 100 whether or not any group failed.
        listener.onProgress(203, 100);
    }

    /**
     * 写保护数据区
     *
     * @throws Exception Exception
     */
    public void writeProtectedData() throws Exception {
        String se;
        verbose = false;
        // Waits 2 s, then sends 44 BB with a fixed 16-byte sequence and its XOR checksum;
        // nSendTimes 1 means 200 rounds with a whole-array write, and the reply is only logged.
        Thread.sleep(2000);
        listener.onProgress(201, 0);

        se = "44 BB"
                + "4A 33 6B 5E 6E 52 38 23 74 53 34 25 76 4D 37 42"
                + checksum("4A 33 6B 5E 6E 52 38 23 74 53 34 25 76 4D 37 42", false);
        String reHexStr = sendHex(se, 1, 1);

        LogModel.i("YT**Gd32_407Model", "se," + se.replaceAll(" ", ""));
        LogModel.i("YT**Gd32_407Model", "re," + reHexStr);

        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).acquire().rawQuery("select * from burn_data where flag = ? order by address", new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            int indexAddress = cursor.getColumnIndex("address");
            int indexData = cursor.getColumnIndex("data");
            int percent, i = 0;
            while (cursor.moveToNext()) {
                String address = cursor.getString(indexAddress);
                String length = String.format("%04X", cursor.getString(indexData).length() / 2);
                LogModel.d("YT**Gd32_407Model", "ad," + address);
                // Each frame is 5954, the address, a four-digit byte count, the data, then XOR
                // checksums of address plus count and of the data; e.g. "080F0000" with 128 bytes
                // gives count "0080" and first checksum "87".
                String data = "5954" + address + length + cursor.getString(indexData) + checksum(address + length, false) + checksum(cursor.getString(indexData), false);
                // nSendTimes 0 gives 200 rounds and turns off transceive's per-round log; the
                // reply is not checked, but no reply throws and ends the loop.
                reHexStr = sendHex(data, 1, 0);
                if (verbose) LogModel.d("YT**Gd32_407Model", "se," + data);
                if (verbose) LogModel.d("YT**Gd32_407Model", "re," + reHexStr);

                // Scaled to 90 here; the closing command below must return 79 before 100 is
                // reported.
                percent = (int) (i * 1f / cursor.getCount() * 90);
                i++;
                if (lastProgress != percent) {
                    lastProgress = percent;
                    listener.onProgress(202, lastProgress);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).release();
        }

        sendAndVerify("22 DD 63", "79", 0);

        listener.onProgress(202, 100);
    }

    /**
     * 初始化芯片
     *
     * @throws Exception Exception
     */
    public void connectChip() throws Exception {
        Thread.sleep(2000);
        listener.onProgress(201, 0);

        // delay 50 makes the following commands byte-by-byte writes with up to 50 read rounds.
        delay = 50;
        verbose = true;

        String reHexStr = "";
        int attempt = 0;
        // 最多尝试3轮连接，3轮均失败后仍继续执行后续步骤
        while (true) {
            //发送7F,等待同步命令的79响应是否返回，最多尝试同步5次
            int i = 0;
            // Timeouts are swallowed and count as a try; a 3F reply sets i to 5 and the i++ below
            // makes it 6, ending the loop. reHexStr keeps the last reply received, initially
            // empty.
            while (i < 5) {
                try {
                    reHexStr = sendHex("7F", 1, 200);
                    if ("79".equals(reHexStr) || "1F".equals(reHexStr)) {
                        break;
                    }
                    if (reHexStr.equals("3F")) {
                        i = 5;
                    }
                } catch (Exception ignored) {
                }
                i++;
            }

            // Progress advances 20 per attempt: attempt 1 reports 30, 35 and 40.
            int nProgress = attempt * 20;
            try {
                listener.onProgress(201, nProgress + 10);
                //根据返回状态做相应的逻辑处理
                if (reHexStr == null) {
                    throw new Exception("与芯片建立连接失败，请确认是否已上电");
                }
                if ("3F".equals(reHexStr)) {
                    throw new Exception("芯片初始化失败，请关送电后重试");
                }
                // A failed identity read is only logged; reHexStr keeps its previous value and
                // then fails the comparison below.
                try {
                    reHexStr = sendHex("06 F9", 11, delay);
                } catch (Exception ignore) {
                    LogModel.printLog("YT**Gd32_407Model", ignore);
                }

                // The 11-byte reply must match this exact string, else the attempt throws and the
                // outer catch logs it.
                if ((null == reHexStr) || (!reHexStr.equals("7908305A474EFEFFFF5379"))) {
                    throw new Exception("目标芯片类型验证错误，请确认拨码后，关送电重试");
                }

                // 11 EE is retried up to three times until it returns 79 or 1F.
                int tries = 0;
                do {
                    reHexStr = sendHex("11 EE", 1, delay);
                } while (!"79".equals(reHexStr) && !"1F".equals(reHexStr) && ++tries < 3);

                listener.onProgress(201, nProgress + 15);
                // On 1F, 92 6D 79 is sent up to twice; a 79 reply adds a 5 s wait, then 7F 7F
                // resyncs up to five times and the identity and 11 EE are sent again.
                if ("1F".equals(reHexStr)) {
                    reHexStr = sendHex("92 6D 79", 1, delay);
                    if ("1F".equals(reHexStr)) {
                        reHexStr = sendHex("92 6D 79", 1, delay);
                    }
                    if (reHexStr.equals("79")) {
                        Thread.sleep(5000);
                    }
                    Thread.sleep(50);
                    for (i = 0; i < 5; ++i) {
                        try {
                            reHexStr = sendHex("7F 7F", 1, delay);
                            if ("79".equals(reHexStr)) {
                                break;
                            }
                            if ("1F".equals(reHexStr)) {
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                        Thread.sleep(50);
                    }
                    try {
                        reHexStr = sendHex("06 F9", 11, delay);
                    } catch (Exception ignore) {
                        LogModel.printLog("YT**Gd32_407Model", ignore);
                    }
                    reHexStr = sendHex("11 EE", 1, delay);
                }
                // A 79 reply ends the retry loop; any other reply, or an exception anywhere in the
                // attempt, starts the next attempt until three have run.
                reHexStr = sendHex("08 00 00 00 08", 1, delay);
                nProgress += 20;
                listener.onProgress(201, nProgress);
                if ("79".equals(reHexStr)) {
                    break;
                }
            } catch (Exception ignore) {
                LogModel.printLog("YT**Gd32_407Model", ignore);
            }
            if (++attempt >= 3) {
                break;
            }
        }

        // 3.发送擦除块
        sendHex("03 FC", 5, delay);
        listener.onProgress(201, 70);
        // Like the 03 FC read, this is outside any try: too few reply bytes throw out of
        // connectChip, though the content is ignored.
        sendHex("00 FF", 16, 100);
        listener.onProgress(201, 80);

        // 4.密码验证
        sendAndVerify("44 BB", "79", delay);
        // The 44 BB exchange above must return 79 or connectChip throws.
        listener.onProgress(201, 90);
        // 5.启用写保护
        try {
            // 500 rounds means a whole-array write with up to 500 read rounds; errors here are
            // only logged.
            sendHex("FF FF 00", 1, 500);
        } catch (Exception ignore) {
            LogModel.printLog("YT**Gd32_407Model", ignore);
        }

        listener.onProgress(201, 100);
    }

    /**
     * Reads back every stored code row in address order and compares it with the stored data,
     * throwing with the address of the first mismatch; 11 EE and the address with its checksum
     * must each return 79.
     */
    public void verifyFlash() throws Exception {
        verbose = false;
        String address, data, check_data, value;
        int percent, i = 0;
        delay = 0;
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).acquire().rawQuery("select * from burn_data where flag = ? order by address", new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception(context.getString(R.string.file_error));
            }
            int indexAddress = cursor.getColumnIndex("address");
            int indexData = cursor.getColumnIndex("data");
            while (cursor.moveToNext()) {
                address = cursor.getString(indexAddress);
                data = cursor.getString(indexData);

                sendAndVerify("11 EE", "79", delay);

                String sendAd = address + checksum(address, false);
                if (verbose) LogModel.d("YT**Gd32_407Model", "sendAd," + sendAd);
                sendAndVerify(sendAd, "79", delay);

                // The read request is the byte count minus one followed by its complement, e.g.
                // 128 bytes give "7F" then "80".
                check_data = String.format("%02X", data.length() / 2 - 1);
                // One extra byte is awaited and substring(2) drops it before the comparison; a
                // shorter reply throws in transceive.
                value = sendHex(check_data + checksum(check_data, true), data.length() / 2 + 1, delay).substring(2);

                if (!data.equals(value)) {
                    throw new Exception("比对失败，" + address);
                }
                // 进度条更新
                percent = (int) (i * 1f / cursor.getCount() * 80);
                i++;
                if (lastProgress != percent) {
                    lastProgress = percent;
                    listener.onProgress(203, lastProgress);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance(context).release();
        }
        listener.onProgress(203, 100);
    }

    /**
     * type names the phase: 101 while loading and storing, 201 while connecting and at the start
     * of writeProtectedData, 202 while writing, 203 in initDevice and verifyFlash; the shown calls
     * pass progress from 0 to 100.
     */
    public interface ProgressListener {
        void onProgress(int type, int progress);
    }

}

/*
 * Burns firmware into a GD32 chip over the application's serial port. importFirmware reads a fixed
 * asset and decodes it natively into Intel HEX text, and storeHex splits that text into
 * address/data rows in burn_data under flag 'code'. programFlash and verifyFlash replay those rows
 * as framed commands, and both throw file_error when the table has no code rows, so the import
 * must run before them. Every exchange goes through sendCommand, which turns hex text into bytes
 * and calls transceive; sendAndVerify adds an exact comparison with an expected reply. The fields
 * timeout, logEnabled and lastProgress are shared by all phases.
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
import java.io.IOException;
import java.io.InputStreamReader;

import app.database.DatabaseHelper;

import app.device.YtUtils;

import util.NativeHandler;

/**
 * GD32 烧录引擎。
 *
 * <h2>数据通路</h2>
 * {@link #importFirmware(String, int)} 读取固件文件 → 走 {@link NativeHandler#parseMOT} 解码 → {@link BurnProtocol#parseFirmwareJson}
 * 得到 HEX 文本 → 按块写入 SQLite (flag='code')。后续的 program / verify 都从 SQLite 逐行读取，再经串口发送给芯片。
 *
 * <h2>进度反馈语义（{@link ProgressListener}）</h2>
 * <ul>
 *   <li>{@code callbackCode=101}：固件导入 / 入库阶段</li>
 *   <li>{@code callbackCode=201}：connect 阶段</li>
 *   <li>{@code callbackCode=202}：program 阶段，按 SQLite 游标位置累计</li>
 *   <li>{@code callbackCode=203}：verify 阶段（同上）及 handshake 阶段</li>
 * </ul>
 */
public class Gd32Programmer
{
    /**
     * 进度回调。{@code callbackCode} 为阶段码，{@code percentage} 为 0..100，语义见类注释。
     */
    public interface ProgressListener
    {
        /**
         * Called synchronously on the thread running the phase; the listener must be non-null
         * because no phase checks it.
         */
        void onProgress(int callbackCode, int percentage);
    }

    private final Context          context;
    private final ProgressListener listener;
    /**
     * Gates the send/receive logging; storeHex clears it and never restores it, so only a later
     * phase that sets it true turns logging back on.
     */
    private       boolean          logEnabled = true;
    /**
     * Only used to drop a callback whose value equals the previous one; it is never reset, so it
     * carries over from one phase to the next.
     */
    private       int              lastProgress = 0;
    /**
     * Passed as the third argument to sendCommand: 50 means byte-by-byte writes and 50 read
     * rounds, while 0 means one whole-buffer write and 200 rounds.
     */
    private       int              timeout;

    public Gd32Programmer(Context ctx, ProgressListener listener)
    {
        this.context  = ctx;
        this.listener = listener;
    }

    /**
     * 直接发一条 Boot 命令（不带 ACK 校验）。
     *
     * @param cmd  hex 字符串，可带空格
     * @param len  期望读回响应的字节数
     * @param to   传给 {@link #transceive} 的读取轮数 / 发送方式
     */
    public synchronized String sendCommand(String cmd, int len, int to) throws Exception
    {
        String result = null;
        // A null or empty command returns null without touching the port.
        if (cmd != null && !cmd.isEmpty()) {
            cmd = cmd.replace(" ", "");
            // Two hex characters make one byte, so "06 F9" becomes {0x06, 0xF9}; with an odd
            // length the last character is dropped.
            byte[] cmdBuff = new byte[cmd.length() / 2];
            for (int i = 0; i < cmdBuff.length; i++) {
                String eachBit = cmd.substring(i * 2, i * 2 + 2);
                cmdBuff[i] = (byte) (Integer.parseInt(eachBit, 16) & 0xFF);
            }
            if (logEnabled) {
                LogModel.i("YT**Gd32Model", "se," + cmd);
            }
            // The result is the reply as uppercase hex, two characters per byte.
            result = transceive(cmdBuff, len, to);
            if (logEnabled) {
                LogModel.i("YT**Gd32Model", "re," + result);
            }
        }
        return result;
    }

    /**
     * 把 hex 命令字节流灌进串口 + 读 N 个响应字节。
     *
     * <p>特殊响应处理：
     * <ul>
     *   <li>{@code "1F"} —— 直接返回</li>
     *   <li>{@code totalLen} 读满 hex 字节数 → 提前终止</li>
     *   <li>所有轮次结束仍未读满 → 抛 {@code " - L"} 错误</li>
     * </ul>
     *
     * @param buffArr 命令字节序列
     * @param totalLen 期望响应字节数
     * @param timeout 为 50/100/200/300 时作为读取轮数，否则读 200 轮；为 50/100/200 时逐字节发送
     */
    public String transceive(byte[] buffArr, int totalLen, int timeout) throws Exception
    {
        String result = null;
        if (buffArr == null || buffArr.length == 0) {
            return null;
        }
        ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
        if (serialPort == null || !serialPort.getConnectionStatus()) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error) + " - P");
        }
        final int R_TIME = 200;
        // Only 50, 100, 200 and 300 are used as the round count; any other value, including 0,
        // gives 200 rounds of at least 2 ms each.
        int readRounds = timeout;
        if (!(timeout == 50 || timeout == 100 || timeout == 200 || timeout == 300)) {
            readRounds = R_TIME;
        }
        StringBuilder reChars;
        // Each read takes at most totalLen bytes, but several reads can add up to more, so the
        // result may be longer than totalLen.
        byte[] tempBuff = new byte[totalLen];
        serialPort.purgeHwBuffers(true, true);
        Thread.sleep(1);
        // Values 50, 100 and 200 write one byte per call; 300 and every other value write the
        // whole array at once.
        if (50 == timeout || 100 == timeout || 200 == timeout) {
            int len = buffArr.length;
            for (int i = 0; i < len; i++) {
                serialPort.write(new byte[]{buffArr[i]});
            }
        } else {
            serialPort.write(buffArr);
        }
        Thread.sleep(1);
        int n = 0;
        reChars = new StringBuilder();
        for (int i = 0; i < readRounds; i++) {
            int nBytes = serialPort.read(tempBuff);
            for (int k = 0; k < nBytes; k++) {
                String s = String.format("%02X", (int) tempBuff[k] & 0xFF);
                reChars.append(s);
            }
            if (timeout != 0 && reChars.length() > 0) {
                LogModel.i("YT**Gd32Model", "reChar," + reChars);
            }
            // Returns only when the whole accumulated reply is exactly that byte, even if more
            // bytes were expected, for example the 7 bytes asked for by "06 F9".
            if ("1F".equals(reChars.toString())) {
                return "1F";
            }
            // reChars holds two characters per byte, so half its length is the byte count; when
            // totalLen is 0 this stops after the first read and an empty string is returned.
            if (reChars.length() / 2 >= tempBuff.length) {
                break;
            }
            Thread.sleep(2);
            n = i;
        }
        if (logEnabled) {
            LogModel.i("YT**Gd32Model", "2,n," + n);
        }
        // A short reply throws " - L" instead of returning partial data, so after a write the
        // result is never null.
        if (reChars.length() / 2 < totalLen) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error) + " - L");
        }
        result = reChars.toString();
        return result;
    }

    /**
     * 发送命令并把响应与期望的 ack 比对。
     *
     * <p>ack 为空时返回空串；不匹配抛 {@code " - C"}。
     */
    private String sendAndVerify(String command, String ack, int timeout) throws Exception
    {
        command = command.replaceAll(" ", "");
        ack = ack.replaceAll(" ", "");

        // The reply length is taken from the ack, so "79" waits for one byte; an empty ack still
        // sends the command, with length 0.
        int ackLength = ack.length() / 2;
        String result = sendCommand(command, ackLength, timeout);

        if (ack.isEmpty())
        {
            return "";
        }

        // The comparison is an exact string match, so a reply of "1F", or one carrying extra bytes
        // past the expected one, throws " - C".
        if (!ack.equals(result))
        {
            Context context = MyApplication.getAppContext();
            String errorMessage = context.getString(R.string.comm_error) + " - C";
            throw new Exception(errorMessage);
        }

        return result;
    }

    /**
     * 计算 boot 协议的校验字节。
     *
     * <p>算法：把 hex 串逐字节异或得到 {@code checkAdd}，再输出 {@code ~checkAdd} 或 {@code checkAdd}。
     *
     * @param data  hex 串
     * @param ver   true 返回取反值，false 返回异或值
     */
    public String checksum(String data, boolean ver)
    {
        // If the conversion yields null, the XOR stays 0 and the result is "00", or "FF" when
        // inverted.
        byte[] buff = StringUtils.StringToByteArray(data);
        int checkAdd = 0;
        if (buff != null)
        {
            for (byte b : buff)
            {
                checkAdd = checkAdd ^ b;
            }
        }

        if (ver)
        {
            // Inverted form, for example checksum("0F", true) gives "F0", producing the "0F F0"
            // frame used in verifyFlash and handshake.
            checkAdd = ~checkAdd;
        }

        return String.format("%02X", checkAdd & 0xFF);
    }

    /** 连接目标芯片：握手、验证芯片类型并发送初始化命令，进度按 201 回调。 */
    public void connectChip() throws Exception
    {
        // 暂停2秒
        Thread.sleep(2000);

        listener.onProgress(201, 0);

        String spState = "";
        // The 50 setting makes every following exchange in this method use byte-by-byte writes,
        // except where a literal 100 or 300 is passed.
        timeout = 50;
        boolean isConnected = false;
        logEnabled = true;

        int i = 0;
        while (true)
        {
            // Up to five single-byte probes with 200 read rounds each; exceptions are swallowed,
            // so spState keeps the last reply, or "" if every try threw. A "3F" or "FF" reply ends
            // the probing early.
            for (int j = 0; j < 5; j++)
            {
                try
                {
                    spState = sendCommand("7F", 1, 200);
                    if ("79".equals(spState) || "1F".equals(spState))
                    {
                        break;
                    }
                    else if (spState.equals("3F") || spState.equals("FF"))
                    {
                        // 芯片返回 3F/FF，不再重试
                        j = 5;
                    }
                }
                catch (Exception ignore) { }
            }

            try
            {
                listener.onProgress(201, i * 20 + 10);
                if (spState == null)
                {
                    throw new Exception("\u4e0e\u82af\u7247\u5efa\u7acb\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u4e0a\u7535");
                }
                else if ("3F".equals(spState) || spState.equals("FF"))
                {
                    // 芯片需断电后重试
                    throw new Exception("\u82af\u7247\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u5173\u9001\u7535\u540e\u91cd\u8bd5");
                }

                // 读取芯片标识并验证类型
                try
                {
                    // A failed read is only logged, and spState keeps its previous value, which
                    // then fails the fixed comparison below.
                    spState = sendCommand("06 F9", 7, timeout);
                }
                catch (Exception ignore)
                {
                    LogModel.printLog("YT**Gd32Model", ignore);
                }

                if (spState == null || !spState.equals("79043343424679"))
                {
                    // 芯片类型不符
                    throw new Exception("\u76ee\u6807\u82af\u7247\u7c7b\u578b\u9a8c\u8bc1\u9519\u8bef\uff0c\u8bf7\u786e\u8ba4\u62e8\u7801\u540e\uff0c\u5173\u9001\u7535\u91cd\u8bd5");
                }

                int count = 0;
                // Up to three tries, stopping at either "79" or "1F"; a "1F" reply takes the
                // recovery path below.
                while (count < 3)
                {
                    try
                    {
                        spState = sendCommand("11 EE", 1, timeout);
                        if ("79".equals(spState))
                        {
                            break;
                        }
                        else if ("1F".equals(spState))
                        {
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        LogModel.printLog("YT**Gd32Model", e);
                    }
                    count++;
                }

                listener.onProgress(201, i * 20 + 15);
                // Recovery path: sends "92 6D 79" up to twice, waits 5 s after a "79", re-probes
                // with "7F 7F" up to five times, and re-reads the identity while ignoring the
                // result. The final "11 EE" is not guarded, so its exception aborts the method.
                if ("1F".equals(spState))
                {
                    spState = sendCommand("92 6D 79", 1, timeout);
                    if ("1F".equals(spState))
                    {
                        spState = sendCommand("92 6D 79", 1, timeout);
                    }
                    if (spState.equals("79"))
                    {
                        Thread.sleep(5000);
                    }
                    Thread.sleep(50);

                    for (int j = 0; j < 5; j++)
                    {
                        try
                        {
                            spState = sendCommand("7F 7F", 1, timeout);
                            if ("79".equals(spState))
                            {
                                break;
                            }
                            else if ("1F".equals(spState))
                            {
                                break;
                            }
                        }
                        catch (Exception ignore) { }

                        Thread.sleep(50);
                    }

                    try
                    {
                        sendCommand("06 F9", 7, timeout);
                    }
                    catch (Exception ignore)
                    {
                        LogModel.printLog("YT**Gd32Model", ignore);
                    }
                    sendCommand("11 EE", 1, timeout);
                }

                // This is an address followed by its XOR checksum; only a "79" reply counts as
                // connected.
                spState = sendCommand("08 00 00 00 08", 1, timeout);

                listener.onProgress(201, i * 20 + 20);
                isConnected = "79".equals(spState);
            }
            catch (Exception e)
            {
                LogModel.printLog("YT**Gd32Model", e);
                throw new Exception(e.getMessage());
            }
            if (isConnected)
            {
                break;
            }
            else
            {
                i++;
                // After three attempts without "79" the loop still exits normally, and the
                // commands below are sent; a failure then appears only if one of them throws.
                if (i < 3)
                {
                    continue;
                }
            }
            break;
        }

        sendCommand("03 FC", 5, timeout);
        listener.onProgress(201, 70);
        sendCommand("00 FF", 15, 100);
        listener.onProgress(201, 80);
        // The only step here checked against an expected reply; 300 means a single write and 300
        // read rounds.
        sendAndVerify("43 BC", "79", 300);

        listener.onProgress(201, 90);
        try
        {
            // Failure of this last command is only logged and does not stop the 100% report.
            sendCommand("FF 00", 1, 300);
        }
        catch (Exception ignore)
        {
            LogModel.printLog("YT**Gd32Model", ignore);
        }
        listener.onProgress(201, 100);
    }

    /** 将 burn_data 中的固件逐行写入芯片。 */
    public void programFlash() throws Exception
    {
        Cursor cursor = null;
        int idx = 0;
        logEnabled = true;
        // Timeout 0 gives whole-buffer writes and 200 read rounds for every row.
        timeout = 0;
        try
        {
            DatabaseHelper localDbHelper = DatabaseHelper.getInstance(context);
            // acquire is paired with release in the finally block, which runs even when the
            // empty-table check throws.
            SQLiteDatabase database = localDbHelper.acquire();
            // storeHex builds each address from four path characters plus four offset characters,
            // so text ordering follows address order.
            cursor = database.rawQuery("select * from burn_data where flag = ? order by address", new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0)
            {
                throw new Exception(context.getString(R.string.file_error));
            }
            int addIndex = cursor.getColumnIndex("address");
            int dataIndex = cursor.getColumnIndex("data");

            while (cursor.moveToNext())
            {
                String checkAdd;
                String address = cursor.getString(addIndex);
                String data = cursor.getString(dataIndex);

                // Each row takes three exchanges, each of which must return "79": the command
                // pair, the address with its XOR, then the length, data and XOR.
                sendAndVerify("31 CE", "79", timeout);
                // 发送写入Flash的起始地址
                checkAdd = address + checksum(address, false);
                sendAndVerify(checkAdd, "79", timeout);
                // 长度字节 + 数据区 + 校验
                String len = String.format("%02X", (data.length() / 2) - 1);
                data = len + data;
                checkAdd = data + checksum(data, false);
                sendAndVerify(checkAdd, "79", timeout);

                // 设置进度
                int progress = (int) ((idx * 1f / cursor.getCount() * 99));
                // Progress is computed before the increment, so rows map to 0..98; for example row
                // 100 of 200 gives 49. The 100 after the loop is reported only if every row
                // succeeded.
                idx++;
                if (lastProgress != progress)
                {
                    lastProgress = progress;
                    listener.onProgress(202, progress);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            DatabaseHelper localDbHelper = DatabaseHelper.getInstance(context);
            localDbHelper.release();
        }
        listener.onProgress(202, 100);
    }

    /** 校验已烧入 Flash：逐行重读对比（hex 字符串对比）。 */
    public void verifyFlash() throws Exception
    {
        Cursor cursor = null;
        int idx = 0;
        logEnabled = true;
        timeout = 0;
        try
        {
            DatabaseHelper localDbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase database = localDbHelper.acquire();
            cursor = database.rawQuery("select * from burn_data where flag = ? order by address", new String[]{"code"});
            if (cursor == null || cursor.getCount() == 0)
            {
                throw new Exception(context.getString(R.string.file_error));
            }
            int addIndex = cursor.getColumnIndex("address");
            int dataIndex = cursor.getColumnIndex("data");

            while (cursor.moveToNext())
            {
                String checkAdd;
                String address = cursor.getString(addIndex);
                String data = cursor.getString(dataIndex);

                // Each row sends "11 EE", then the address with its XOR checksum, then the length
                // frame, each of the first two expecting "79".
                sendAndVerify("11 EE", "79", timeout);
                // 发送读取Flash的起始地址
                checkAdd = address + checksum(address, false);
                if (logEnabled) {
                    LogModel.d("YT**Gd32Model", "sendAd," + checkAdd);
                }
                sendAndVerify(checkAdd, "79", timeout);
                // 发送长度数据
                String len = String.format("%02X", (data.length() / 2) - 1);
                // The length byte is followed by its inverted XOR, so a 16-byte row sends "0FF0".
                len = len + checksum(len, true);
                // Asks for one byte more than the row holds; that leading byte is cut off before
                // the comparison, so a 16-byte row waits for 17 bytes.
                String readFlashData = sendCommand(len, (data.length() / 2) + 1, timeout);
                readFlashData = readFlashData.substring(2);
                // The comparison is on the hex text, so a shorter or longer reply, or a lone "1F",
                // fails and names the row's address.
                if (!data.equals(readFlashData))
                {
                    throw new Exception("\u6bd4\u5bf9\u5931\u8d25\uff0c" + address);
                }

                // 设置进度
                int progress = (int) ((idx * 1f / cursor.getCount() * 80));
                idx++;
                if (lastProgress != progress)
                {
                    lastProgress = progress;
                    listener.onProgress(203, progress);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            DatabaseHelper localDbHelper = DatabaseHelper.getInstance(context);
            localDbHelper.release();
        }
        listener.onProgress(203, 100);
    }

    /** 发送一组固定命令序列，进度按 203 回调 85..100；各步失败只记录日志。 */
    public void handshake() throws InterruptedException
    {
        // Each try block stops at its first exception, but the later blocks still run; only the
        // sleeps can escape, as InterruptedException.
        timeout = 50;
        logEnabled = true;

        try
        {
            sendCommand("7F 7F", 1, timeout);
            sendCommand("11 EE", 1, timeout);
            sendCommand("1F FE C0 00 21", 1, timeout);
            // Same length frame as verifyFlash, asking for 16 bytes with 100 read rounds; the
            // reply is not checked.
            sendCommand("0F F0", 16, 100);
        }
        catch (Exception e)
        {
            LogModel.printLog("YT**Gd32Model", e);
        }
        listener.onProgress(203, 85);

        try
        {
            sendCommand("11 EE", 1, timeout);
            sendCommand("1F FF C0 00 20", 1, timeout);
            sendCommand("0F F0", 16, 100);
        }
        catch (Exception e)
        {
            LogModel.printLog("YT**Gd32Model", e);
        }
        listener.onProgress(203, 90);

        try
        {
            sendCommand("31 CE", 1, timeout);
            sendCommand("1F FE C0 00 21", 1, timeout);
            // Data frame in programFlash's layout: length 0F, sixteen FF bytes, then XOR 0F,
            // because an even count of FF cancels out.
            sendCommand("0F FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF 0F", 1, timeout);
        }
        catch (Exception e)
        {
            LogModel.printLog("YT**Gd32Model", e);
        }
        Thread.sleep(50);

        try {
            sendCommand("7F 7F", 1, timeout);
        }
        catch (Exception e)
        {
            LogModel.printLog("YT**Gd32Model", e);
        }
        Thread.sleep(10);

        try
        {
            sendCommand("31 CE", 1, timeout);
            sendCommand("1F FF C0 00 20", 1, timeout);
            // Same layout, with the length byte first and the XOR checksum byte last.
            sendCommand("0F EF AB 10 55 EF AA 10 55 FF 3F 00 C0 FF 3F 00 C0 0E", 1, timeout);
        }
        catch (Exception e)
        {
            LogModel.printLog("YT**Gd32Model", e);
        }
        listener.onProgress(203, 95);
        Thread.sleep(10);
        try
        {
            sendCommand("7F 7F", 1, timeout);
        }
        catch (Exception e)
        {
            LogModel.printLog("YT**Gd32Model", e);
        }
        listener.onProgress(203, 100);
    }

    /**
     * 读固件文件 → parseMOT → parseFirmwareJson → 入 SQLite。
     *
     * @param hexFileName 未使用
     * @param totalCount  每条记录的字节数
     */
    public void importFirmware(String hexFileName, int totalCount) throws Exception
    {
        listener.onProgress(101, 15);
        // 1) 读固件文件
        byte[] arrBytes = YtUtils.readAssetBytes("YESSF1R010909.HEX", context);
        // The asset name is fixed in code; progress moves 15, 20, 25 and 30 through the stages,
        // then storeHex continues from 33.
        listener.onProgress(101, 20);
        // 解析烧写文件
        String bigData = NativeHandler.parseMOT(context, arrBytes);
        listener.onProgress(101, 25);

        // The resulting text is what storeHex splits line by line into rows.
        String hexLine = BurnProtocol.parseFirmwareJson(bigData, context);
        listener.onProgress(101, 30);

        // 保存烧写数据
        storeHex(hexLine, totalCount);
    }

    /**
     * 逐行解析 Intel HEX 文本，按 totalCount 字节、地址扩展记录或结束记录分块写入 burn_data。
     */
    private void storeHex(String jsonStr, int totalCount) throws IOException
    {
        // count is the number of bytes in the current block, and address is that block's start
        // address.
        int count = 0;
        String address = "";
        try {
            logEnabled = false;
            DatabaseHelper localDbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase database = localDbHelper.acquire();
            // This delete runs outside the transaction below, so if parsing throws, the old rows
            // stay deleted while the new inserts roll back, leaving no code rows.
            database.execSQL("delete from burn_data where flag = ?", new String[]{"code"});

            StringBuilder value = new StringBuilder();
            String path = "";
            String line;
            int dataLength;
            int startIndex;
            int endIndex;
            int progress;
            int lineIndex = 0;
            boolean isStore = false;
            listener.onProgress(101, 33);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonStr.getBytes());
            InputStreamReader bfReader = new InputStreamReader(inputStream);

            BufferedReader streamReader = new BufferedReader(bfReader);
            listener.onProgress(101, 36);

            // The first pass only counts lines for the progress scale; the second reader re-reads
            // the same text for parsing.
            int totalLines = 0;
            while ((line = streamReader.readLine()) != null)
            {
                totalLines++;
            }

            ByteArrayInputStream inputStream2 = new ByteArrayInputStream(jsonStr.getBytes());
            InputStreamReader bfReader2 = new InputStreamReader(inputStream2);
            streamReader = new BufferedReader(bfReader2);

            database.beginTransaction();
            try
            {
                while ((line = streamReader.readLine()) != null)
                {
                    // 先判断头是否匹配
                    // 首先解析数据类型
                    if (line.startsWith(":02000004")) {
                        // 地址扩展记录
                        path = line.substring(9, 13);
                        // For an address extension record, characters 9..13 become the upper
                        // address half, for example ":020000040800F2" gives "0800". A pending
                        // block is stored first, still under its old address.
                        if (value.length() != 0)
                        {
                            isStore = true;
                        }
                    }
                    else if (line.startsWith(":00000001"))
                    {
                        // END RECORD
                        LogModel.i("YT**Gd32Model", "end");
                        // The end record stores whatever bytes remain.
                        isStore = value.length() != 0;
                    }
                    else if (line.startsWith(":040000") && !line.startsWith("00", 7))
                    {
                        // Four-byte records at offset 0000 whose type is not 00 are only logged;
                        // other records fall through to the data branch.
                        LogModel.i("YT**Gd32Model", ":040000");
                    }
                    else
                    {
                        // Only the block's first line sets its address, for example "0800" +
                        // "1000" gives "08001000", so later lines are appended as if contiguous.
                        if (count == 0)
                        {
                            // 获取起始地址
                            address = path + line.substring(3, 7);
                        }
                        // 获取本行数据长度
                        dataLength = Integer.valueOf(line.substring(1, 3), 16);
                        // 逐字节取出数据区
                        for (int i = 0; i < dataLength; i++)
                        {
                            // Bytes start at character 9; the record's trailing checksum lies past
                            // dataLength bytes and is not copied.
                            startIndex = 9 + i * 2;
                            endIndex = startIndex + 2;
                            String eachHex = line.substring(startIndex, endIndex);
                            value.append(eachHex);
                            count++;
                            // The flag is only set at exactly totalCount, and the rest of the line
                            // is still appended. With 16-byte lines and a totalCount of 24, the
                            // block keeps all 32 bytes.
                            if (count == totalCount)
                            {
                                isStore = true;
                            }
                        }
                    }

                    if (isStore)
                    {
                        isStore = false;
                        if (logEnabled) {
                            LogModel.d("YT**Gd32Model", "address," + address);
                            LogModel.d("YT**Gd32Model", "value," + value);
                        }

                        ContentValues values = new ContentValues();
                        values.put("address", address);
                        values.put("data", value.toString());
                        values.put("flag", "code");
                        database.insert("burn_data", null, values);
                        value = new StringBuilder();
                        count = 0;
                    }

                    progress = (int) (lineIndex * 1f / totalLines * 59) + 40;
                    lineIndex++;
                    if (lastProgress != progress)
                    {
                        lastProgress = progress;
                        listener.onProgress(101, progress);
                    }
                }
                LogModel.i("YT**Gd32Model", "count," + lineIndex);
                // Inserts commit only when every line has parsed; any exception, such as a short
                // line, rolls them back.
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
        finally
        {
            DatabaseHelper localDbHelper = DatabaseHelper.getInstance(context);
            localDbHelper.release();
        }
    }
}

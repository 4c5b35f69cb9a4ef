/*
 * Runs request/response exchanges with a device over the application's serial port. Each public
 * method writes a request frame and polls the port in 10 ms steps. It appends what arrives to a
 * buffer of uppercase hex and searches that buffer for the expected reply header or, failing that,
 * for one of the ten error-code patterns, then checks the located frame's trailing CRC-16. The
 * header comes from the request bytes or the expected length, with a different layout once
 * DeviceCommand.protocolVersion reaches versionThreshold. A verified reply is returned as hex, a
 * verified error frame becomes a localized exception, and any other outcome throws a message
 * chosen by the final status code; the four public methods are static synchronized, so their calls
 * run one at a time on the class lock.
 */
package app.comm;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.service.HeartCounter;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Has only static members and, being abstract, cannot be instantiated.
 */
public abstract class Y15Serial {

    /**
     * Error-code patterns searched for in the received hex. Each is six hex characters (three
     * bytes), so with the two-byte CRC an error frame is ten characters long. Order matters: the
     * scan stops at the first pattern found in this order, and its index, kept in nErrorCode, is
     * used later to look the code up again for getErrorMessage.
     */
    private static final String[] errorCodes = new String[] {
            "01C501","01C502","01C503","01C504","01C506",
            "01C601","01C602","01C603","01C604","01C606",
    };

    /**
     * Computes the reflected CRC-16 with polynomial 0xA001 and initial value 0xFFFF (the Modbus
     * variant), taking each byte least-significant bit first; byte order of the result is left to
     * crcToHex.
     */
    private static int crc16(byte[] buffer) {
        int wcrc = 0xffff;
        int temp;
        int len = buffer.length;
        for (byte b : buffer) {
            // Masking stops sign extension, so byte 0x80 enters as 128 rather than -128.
            temp = b & 0x00ff;
            // 将八位数据与crc寄存器亦或
            wcrc ^= temp;
            // 做八次右移操作
            for (int j = 0; j < 8; j++) {
                temp = wcrc & 0x0001;
                // 判断右移出的是不是1，如果是1则与多项式相异或
                if (temp == 1) {
                    wcrc >>= 1;
                    wcrc ^= 0xa001;
                } else {
                    wcrc >>= 1;
                }
            }
        }
        // The register starts at 0xFFFF and is only XORed with values up to 0xFFFF or shifted
        // right, so the result always fits in 16 bits.
        return wcrc;
    }

    /**
     * Converts b[start..end], both ends inclusive, to uppercase hex with two characters per byte;
     * e.g. {0x0A, 0xFF} with start 0 and end 1 gives "0AFF". Returns null when start is negative,
     * end is past the last index, or end is before start.
     */
    private static String bytesToHex(byte[] b, int start, int end) {
        if((start < 0) || (end > b.length - 1)) {
            return null;
        }
        int len = end - start + 1;
        if(len <= 0) {
            return null;
        }
        StringBuilder strBuf = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int index = start + i;
            // Long.toString gives one digit below 0x10, so a zero is prepended; without it 0x05
            // would become "5" and shift every later byte by one character.
            if((b[index] & 0xff) < 0x10) {
                strBuf.append("0");
                strBuf.append(Long.toString((int)(b[index] & 0xff),16).toUpperCase());
            } else {
                strBuf.append(Long.toString((int)(b[index] & 0xff),16).toUpperCase());
            }
        }
        return strBuf.toString();
    }

    /**
     * For any of the ten error codes calls DeviceCommand.syncAfterReset(); other strings do
     * nothing. The exchange methods call it as soon as a code is spotted, before the frame's CRC
     * is checked.
     */
    private static void notifyErrorCode(String code) {
        switch (code) {
            case "01C501":
            case "01C502":
            case "01C503":
            case "01C504":
            case "01C506":
            case "01C601":
            case "01C602":
            case "01C603":
            case "01C604":
            case "01C606": {
                DeviceCommand.syncAfterReset();
                break;
            }
        }
    }

    /**
     * Maps an error code to a localized message. 502 and 602 use exception_code2, the other eight
     * use exception_code1, each followed by the code's last three characters; e.g. "01C503" gives
     * the exception_code1 text plus "503".
     */
    private static String getErrorMessage (String code) {
        String message;
        switch (code) {
            case "01C501": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "501";
                break;
            }
            case "01C502": {
                message = MyApplication.getAppContext().getString(R.string.exception_code2) + "502";
                break;
            }
            case "01C503": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "503";
                break;
            }
            case "01C504": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "504";
                break;
            }
            case "01C506": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "506";
                break;
            }
            case "01C601": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "601";
                break;
            }
            case "01C602": {
                message = MyApplication.getAppContext().getString(R.string.exception_code2) + "602";
                break;
            }
            case "01C603": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "603";
                break;
            }
            case "01C604": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "604";
                break;
            }
            case "01C606": {
                message = MyApplication.getAppContext().getString(R.string.exception_code1) + "606";
                break;
            }
            // An unlisted code gets the exception_code1 text with no suffix; a null code makes the
            // string switch throw NullPointerException.
            default:message = MyApplication.getAppContext().getString(R.string.exception_code1);
        }
        return message;
    }

    /**
     * Returns the CRC-16 of the bytes as four uppercase hex characters, low byte first, the same
     * order as the last four characters of a received frame; null input gives null.
     */
    private static String crcToHex(byte[] hexStr) {
        if(hexStr == null) {
            return null;
        }
        int bytes = crc16(hexStr);
        String str = String.format("%04x",bytes).toUpperCase();
        // Swaps the two bytes: a CRC of 0x1234 formats as "1234" and becomes "3412".
        str = str.substring(2,4) + str.substring(0,2);
        return str;
    }

    /**
     * Hex模式下，由hex字符串转换成bytes数组
     * @param hexStr:如：01040903010001，注意：偶数
     * @return bytes数组：如：{0x01,0x04,0x09,0x03,0x01,0x00,0x01 }，
     */
    private static byte[] hexToBytes(String hexStr) {
        if((hexStr == null) || (hexStr.isEmpty())){
            return null;
        }
        // Integer division drops a trailing odd character, so "0104A" yields two bytes; a non-hex
        // pair makes parseInt throw NumberFormatException.
        int byteSize = hexStr.length() / 2;
        byte[] bytes = new byte[byteSize];
        for (int i = 0; i < byteSize; i++) {
            String subStr = hexStr.substring(i * 2,i * 2 + 2);
            bytes[i] = (byte)(Integer.parseInt(subStr,16) & 0xFF);
        }
        return bytes;
    }

    /**
     * 将命令，通过串口发送到设备,如果没读到，就重发，重试3次
     *@param writeByte 向串口识读器写的命令
     *@param expectedEnd  预期返回的数据长度
     */
    public static synchronized String exchangeWithRetry(byte[] writeByte,int expectedEnd) throws Exception {

        // An empty request or a non-positive expected length returns null without touching the
        // port.
        if((writeByte.length == 0) || (expectedEnd <= 0)) {
            return null;
        }
        //获取串口
        ISerialPort spt = MyApplication.getInstance().getSerialPort();
        // A missing or disconnected port fails at once with the comm_error1 text plus "001",
        // before any attempt.
        if((spt == null)||(!spt.getConnectionStatus())) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error1) +  "001");
        }
        // Each attempt polls up to 30 times with a 10 ms sleep before each read, about 300 ms of
        // waiting plus read time.
        int sleepCount = 30;
        String readStr;
        String rcvStr = "";
        StringBuilder revData = new StringBuilder();

        // Expected reply length in bytes is the payload length plus five; e.g. expectedEnd 4 gives
        // 9 bytes, matched as 18 hex characters once the header is found.
        int expectedSize = expectedEnd + 5;

        int nLeftSize;
        byte[] reader;
        int nRet = 0;
        boolean bErrorCode = false;
        int nErrorCode = 0;
        int nStartIdx = 0;
        // Status: 1 frame located, -1 data but no header or error code, -2 header or code found
        // but frame incomplete, -3 CRC mismatch, 0 nothing received. The value left after the last
        // attempt picks the error text.
        int nMsgIDType = 1;
        int nMsgLen = expectedEnd * 2;

        // Legacy header is "0148" plus the low byte of expectedEnd; e.g. expectedEnd 4 gives
        // "014804".
        String readHead = "0148";
        readHead += String.format("%02X", expectedEnd & 0xFF);
        // The newer header is request bytes 0, 1 and 17, so the request must be at least 18 bytes
        // long or indexing throws ArrayIndexOutOfBoundsException.
        if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
            readHead = String.format("%02X%02X%02X",writeByte[0],writeByte[1],writeByte[17]);
        }

        int loopCnt = 3;
        // Up to three attempts. A new one runs only when the previous attempt ends without a
        // CRC-verified frame; any exception ends all attempts at once.
        for(int i = 0;i< loopCnt;i++) {
            try {

                rcvStr = "";
                revData.delete(0, revData.length());

                // 清理硬件串口发送和接收缓存
                spt.purgeHwBuffers(true,true);
                spt.write(writeByte);
                // After each write the current time is stored on the application and the heart
                // counter is replaced with a fresh zero AtomicInteger.
                MyApplication.getInstance().setTimestamp(System.currentTimeMillis());
                HeartCounter.getInstance().setCounter(new AtomicInteger(0));

                nLeftSize = expectedSize;
                bErrorCode = false;
                nErrorCode = 0;
                boolean bHasFoundResponse = false;
                Thread.sleep(10);
                for(int k = 0; k < sleepCount; k++ ){
                    Thread.sleep(10);
                    // The buffer is sized to what is still expected, so once a header is found,
                    // reads ask for no more than the rest of the frame.
                    reader = new byte[nLeftSize];
                    nRet = spt.read(reader);
                    if(nRet <= 0) {
                        continue;
                    }

                    // nRet-1 makes the range cover exactly the bytes read; a null result means
                    // nRet exceeded the buffer, and the chunk is skipped.
                    readStr = bytesToHex(reader,0,nRet-1);
                    if(readStr == null) {
                        continue;
                    }
                    revData.append(readStr.toUpperCase());

                    // Once a header or error code has been found, later reads only count down the
                    // missing bytes, and a read that covers the rest completes the frame. E.g.
                    // with 3 bytes left, a 2-byte read leaves 1 and keeps status -2.
                    if(bHasFoundResponse) {
                        if(nRet < nLeftSize) {
                            nLeftSize -= nRet;
                            nMsgIDType = -2;
                            continue;
                        }
                        else {
                            nMsgIDType = 1;
                            break;
                        }
                    }

                    readStr = revData.toString();
                    // Searches the whole accumulated buffer, not just the latest chunk, so a
                    // header split across two reads is still found, and noise before it is skipped
                    // through nStartIdx.
                    nStartIdx = readStr.indexOf(readHead);
                    if(nStartIdx >= 0) {
                        bHasFoundResponse = true;
                        nMsgIDType = 1;
                        nMsgLen = expectedSize * 2;
                        // Hex characters from the header to the buffer end are compared with the
                        // frame length; if the whole frame is already there, polling stops.
                        if(revData.length() - nStartIdx >= nMsgLen) {
                            break;
                        }
                        else {
                            nMsgIDType = -2;
                            // Bytes still missing: e.g. expectedSize 9 with 12 hex characters
                            // after the header (6 bytes) leaves 3 bytes to read.
                            nLeftSize = (expectedSize - (revData.length()- nStartIdx) / 2);
                            continue;
                        }
                    }
                    else {
                        // The header check runs before the error-code scan, so a reply header wins
                        // when both appear.
                        nMsgIDType = -1;
                    }
                    nErrorCode = 0;
                    // nErrorCode counts the patterns passed over, so at the break it holds the
                    // matching code's index in errorCodes.
                    for(String code : errorCodes) {
                        nStartIdx = revData.toString().indexOf(code);
                        if(nStartIdx >= 0) {
                            bHasFoundResponse = true;
                            nMsgIDType = 1;
                            bErrorCode = true;
                            nMsgLen = 10;
                            notifyErrorCode(code);
                            if(revData.length()- nStartIdx >= nMsgLen) {
                                break;
                            }
                            else {
                                nMsgIDType = -2;
                                // Bytes missing from the five-byte error frame; status stays -2
                                // and later reads take the countdown path above.
                                nLeftSize = (5 - (revData.length()- nStartIdx) / 2);
                                break;
                            }
                        }
                        nErrorCode++;
                    }
                    // Stops polling once a complete frame is located; otherwise polling goes on
                    // with status -1 or -2.
                    if(nMsgIDType == 1) {
                        break;
                    }
                }
                // An empty buffer after polling means no bytes arrived at all, and this overrides
                // any other status.
                if(revData.length() == 0) {
                    nMsgIDType = 0;
                }

                if(nMsgIDType == 1) {
                    // Cuts the frame from its start, dropping noise before it and any extra data
                    // after it.
                    readStr = revData.substring(nStartIdx, nStartIdx + nMsgLen);

                    // The CRC is computed over all but the last four hex characters and compared
                    // with those four, which hold the received CRC low byte first.
                    String crcStr = crcToHex(hexToBytes(readStr.substring(0, readStr.length() - 4)));
                    String rcvCrc = readStr.substring(readStr.length() - 4);
                    // A verified frame, reply or error, ends the attempts; a mismatch sets -3 and
                    // lets the next attempt run.
                    if(crcStr.compareTo(rcvCrc) == 0) {
                        rcvStr = readStr;
                        break;
                    }
                    else {
                        nMsgIDType = -3;
                    }
                }
            } catch (Exception e) {
                // A failure inside an attempt, such as a port read or write error or an
                // interrupted sleep, is rethrown at once as a new Exception with the original's
                // text, so it is not retried.
                throw new Exception(e.toString());
            }
        }

        // The thrown text is comm_survey, a newline, and in parentheses "Y15 write -" followed by
        // the text for the final status.
        if(nMsgIDType != 1) {
            String errorMsg = "Y15 write -";
            switch (nMsgIDType) {
                case -3:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error03);
                    break;
                }
                case -2:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error02);
                    break;
                }
                case -1:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error01);
                    break;
                }
                case 0:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error00);
                    break;
                }
            }

            throw new Exception(   MyApplication.getAppContext().getString(R.string.comm_survey) + "\n" + "（" + errorMsg +  "）" );
        }
        else {
            // A CRC-verified error frame is thrown as an exception instead of being returned; e.g.
            // "01C602" sits at index 6 and gives the exception_code2 text plus "602".
            if(bErrorCode) {
                String message = getErrorMessage(errorCodes[nErrorCode]);
                throw new Exception(message);
            }
        }

        // Returns the verified reply frame, header through CRC, as uppercase hex.
        return rcvStr.toUpperCase();
    }


    /**
     * Same search and checks as exchangeWithRetry, but with a single attempt of only 8 polls
     * (about 80 ms). The port is purged once before that attempt, the 10 ms pause comes before the
     * write, and the buffer is logged while no header has been found.
     */
    public static synchronized String exchangeOnce(byte[] writeByte,int expectedEnd) throws Exception {

        if((writeByte.length == 0) || (expectedEnd <= 0)) {
            return null;
        }
        //获取串口
        ISerialPort spt = MyApplication.getInstance().getSerialPort();
        if((spt == null)||(!spt.getConnectionStatus())) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error1) +  "001");
        }
        int loopCnt = 1;
        int sleepCount = 8;
        String readStr;
        String rcvStr = "";
        StringBuilder revData = new StringBuilder();

        int expectedSize = expectedEnd + 5;

        int nLeftSize;
        byte[] reader;
        int nRet = 0;
        boolean bErrorCode = false;
        int nErrorCode = 0;
        int nStartIdx = 0;
        int nMsgIDType = 0;
        int nMsgLen = expectedEnd * 2;
        // 最后一次未完成读取的轮次
        int nLastWaitIdx = 0;

        String readHead = "0148";
        readHead += String.format("%02X", expectedEnd & 0xFF);
        if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
            readHead = String.format("%02X%02X%02X",writeByte[0],writeByte[1],writeByte[17]);
        }
        // 清理硬件串口发送和接收缓存
        spt.purgeHwBuffers(true,true);

        for(int i = 0;i< loopCnt;i++) {
            try {
                rcvStr = "";
                revData.delete(0, revData.length());

                // Polling starts right after the write here, each poll still sleeping 10 ms first.
                Thread.sleep(10);
                spt.write(writeByte);
                MyApplication.getInstance().setTimestamp(System.currentTimeMillis());
                HeartCounter.getInstance().setCounter(new AtomicInteger(0));

                nLeftSize = expectedSize;
                bErrorCode = false;
                nErrorCode = 0;
                boolean bHasFoundResponse = false;

                for(int k = 0; k < sleepCount; k++ ){
                    Thread.sleep(10);
                    reader = new byte[nLeftSize];
                    nRet = spt.read(reader);
                    if(nRet <= 0) {
                        // nLastWaitIdx keeps the last poll that ended without a complete frame; it
                        // is only logged after the loop.
                        nLastWaitIdx = k;
                        continue;
                    }

                    readStr = bytesToHex(reader,0,nRet-1);
                    if(readStr == null) {
                        nLastWaitIdx = k;
                        continue;
                    }
                    revData.append(readStr.toUpperCase());

                    if(bHasFoundResponse) {
                        if(nRet < nLeftSize) {
                            nLeftSize -= nRet;
                            nMsgIDType = -2;
                            nLastWaitIdx = k;
                            continue;
                        }
                        else {
                            nMsgIDType = 1;
                            break;
                        }
                    }

                    // Logs the buffer each time a chunk is appended while no header or error code
                    // has yet been found.
                    LogModel.i("YT##Y15RS232","rcv--"+revData.toString());
                    readStr = revData.toString();
                    nStartIdx = readStr.indexOf(readHead);
                    if(nStartIdx >= 0) {
                        bHasFoundResponse = true;
                        nMsgIDType = 1;
                        nMsgLen = expectedSize * 2;
                        if(revData.length() - nStartIdx >= nMsgLen) {
                            break;
                        }
                        else {
                            nMsgIDType = -2;
                            nLeftSize = (expectedSize - (revData.length()- nStartIdx) / 2);
                            nLastWaitIdx = k;
                            continue;
                        }
                    }
                    else {
                        nMsgIDType = -1;
                    }
                    nErrorCode = 0;
                    for(String code : errorCodes) {
                        nStartIdx = revData.toString().indexOf(code);
                        if(nStartIdx >= 0) {
                            bHasFoundResponse = true;
                            nMsgIDType = 1;
                            bErrorCode = true;
                            nMsgLen = 10;
                            notifyErrorCode(code);
                            if(revData.length()- nStartIdx >= nMsgLen) {
                                break;
                            }
                            else {
                                nMsgIDType = -2;
                                nLeftSize = (5 - (revData.length()- nStartIdx) / 2);
                                break;
                            }
                        }
                        nErrorCode++;
                    }
                    if(nMsgIDType == 1) {
                        break;
                    }
                    nLastWaitIdx = k;
                }
                if(revData.length() == 0) {
                    nMsgIDType = 0;
                }

                if(nMsgIDType == 1) {
                    readStr = revData.substring(nStartIdx, nStartIdx + nMsgLen);

                    String crcStr = crcToHex(hexToBytes(readStr.substring(0, readStr.length() - 4)));
                    String rcvCrc = readStr.substring(readStr.length() - 4);
                    if(crcStr.compareTo(rcvCrc) == 0) {
                        rcvStr = readStr;
                        break;
                    }
                    else {
                        nMsgIDType = -3;
                    }
                }
            } catch (Exception e) {
                throw new Exception(e.toString());
            }
        }
        LogModel.i("YT##Y15RS232","in:"+nLastWaitIdx);
        if(nMsgIDType != 1) {
            String errorMsg = "Y15 write -";
            switch (nMsgIDType) {
                case -3:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error03);
                    break;
                }
                case -2:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error02);
                    break;
                }
                case -1:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error01);
                    break;
                }
                case 0:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error00);
                    break;
                }
            }

            throw new Exception(  MyApplication.getAppContext().getString(R.string.comm_survey) + "\n" + "（" + errorMsg +  "）");
        }
        else {
            if(bErrorCode) {
                String message = getErrorMessage(errorCodes[nErrorCode]);
                throw new Exception(message);
            }
        }

        return rcvStr.toUpperCase();
    }


    /**
     * Sends a request whose reply header is chosen by writeMode 1 to 4, then runs up to three
     * search-and-verify attempts as in exchangeWithRetry, with longer polling and its own handling
     * of failures.
     */
    public static synchronized String writeFrame(byte[] writeByte,int expectedEnd,int writeMode) throws Exception {

        if((writeByte.length == 0) || (expectedEnd <= 0)) {
            // Unlike the other methods, bad lengths throw "error length" instead of returning
            // null.
            throw new Exception("error length");
        }
        //获取串口
        ISerialPort spt = MyApplication.getInstance().getSerialPort();
        if((spt == null)||(!spt.getConnectionStatus())) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error1) +  "001");
        }
        int loopCnt = 3;
        // 50 polls, about 500 ms per attempt, doubled to 100 for modes 3 and 4.
        int sleepCount = 50;
        String readStr;
        String rcvStr = "";
        StringBuilder revData = new StringBuilder();

        int expectedSize = expectedEnd + 5;

        String readHead = "";
        int nLeftSize;
        byte[] reader;
        int nRet = 0;
        boolean bErrorCode = false;
        int nErrorCode = 0;
        int nStartIdx = 0;
        int nMsgIDType = 0;
        int nMsgLen = expectedEnd * 2;
        // 最后一次未完成读取的轮次
        int nLastWaitIdx = 0;
        // 最后一次失败的重试轮次
        int nLastRetryIdx = 0;
        String operateInfo = "";
        // Modes 2 to 4 use "014600" plus request bytes 5 to 7, or bytes 0, 1, 4, 5, 6, 7 under the
        // newer protocol, so the request needs at least 8 bytes; operateInfo only names the mode
        // in the error text.
        switch (writeMode) {
            case 4: {
                sleepCount *= 2;
                readHead = "014600";
                readHead += bytesToHex(writeByte,5,7);
                if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
                    readHead = String.format("%02X%02X%02X%02X%02X%02X",writeByte[0],writeByte[1],
                            writeByte[4],writeByte[5],writeByte[6],writeByte[7]);
                    LogModel.i("YT##Y15RS232","HEAD_STR:" + readHead);
                }
                operateInfo = "write inv";
                break;
            }
            case 3: {
                sleepCount *= 2;
                readHead = "014600";
                readHead += bytesToHex(writeByte,5,7);
                if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
                    readHead = String.format("%02X%02X%02X%02X%02X%02X",writeByte[0],writeByte[1],
                            writeByte[4],writeByte[5],writeByte[6],writeByte[7]);
                    LogModel.i("YT##Y15RS232","HEAD_STR:" + readHead);
                }
                operateInfo = "write base";
                break;
            }
            case 2: {
                readHead = "014600";
                readHead += bytesToHex(writeByte,5,7);
                if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
                    readHead = String.format("%02X%02X%02X%02X%02X%02X",writeByte[0],writeByte[1],
                            writeByte[4],writeByte[5],writeByte[6],writeByte[7]);
                }
                operateInfo = "write";
                break;
            }
            case 1: {
                // Mode 1 header is "0145" plus request byte 9, e.g. "014510" when byte 9 is 0x10,
                // so the request needs at least 10 bytes.
                readHead = "0145";
                readHead += String.format("%02X", writeByte[9] & 0xFF);
                if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
                    readHead = String.format("%02X%02X%02X%02X%02X%02X%02X",writeByte[0],writeByte[1],
                            writeByte[4],writeByte[5],writeByte[6],writeByte[7],writeByte[9]);
                    // The newer mode-1 header is seven bytes against three, and the expected frame
                    // grows by the same four bytes: expectedEnd 4 gives 13 bytes rather than 9.
                    expectedSize = expectedEnd + 9;
                }
                operateInfo = "read";
                break;
            }
        }

        readStr = readHead;

        // A writeMode outside 1 to 4 leaves the header empty and fails here before anything is
        // written.
        if((readStr == null) || (readStr .isEmpty())) {
            throw new Exception("error head");
        }
        for(int i = 0;i< loopCnt;i++) {
            try {
                rcvStr = "";
                revData.delete(0, revData.length());

                // 清理硬件串口发送和接收缓存
                spt.purgeHwBuffers(true,true);
                spt.write(writeByte);
                MyApplication.getInstance().setTimestamp(System.currentTimeMillis());
                HeartCounter.getInstance().setCounter(new AtomicInteger(0));

                nLeftSize = expectedSize;
                bErrorCode = false;
                nErrorCode = 0;
                boolean bHasFoundResponse = false;
                for(int k = 0; k < sleepCount; k++ ){
                    Thread.sleep(10);
                    reader = new byte[nLeftSize];
                    nRet = spt.read(reader);
                    if(nRet <= 0) {
                        nLastWaitIdx = k;
                        continue;
                    }

                    readStr = bytesToHex(reader,0,nRet-1);
                    if(readStr == null) {
                        nLastWaitIdx = k;
                        continue;
                    }
                    revData.append(readStr.toUpperCase());

                    if(bHasFoundResponse) {
                        if(nRet < nLeftSize) {
                            nLeftSize -= nRet;
                            nMsgIDType = -2;
                            nLastWaitIdx = k;
                            continue;
                        }
                        else {
                            nMsgIDType = 1;
                            break;
                        }
                    }

                    nStartIdx = revData.toString().indexOf(readHead);
                    if(nStartIdx >= 0) {
                        bHasFoundResponse = true;
                        nMsgIDType = 1;
                        nMsgLen = expectedSize * 2;
                        if(revData.length() - nStartIdx >= nMsgLen) {
                            break;
                        }
                        else {
                            nMsgIDType = -2;
                            nLeftSize = (expectedSize - (revData.length()- nStartIdx) / 2);
                            nLastWaitIdx = k;
                            continue;
                        }
                    }
                    else {
                        nMsgIDType = -1;
                    }
                    nErrorCode = 0;
                    for(String code : errorCodes) {
                        nStartIdx = revData.toString().indexOf(code);
                        if(nStartIdx >= 0) {
                            bHasFoundResponse = true;
                            nMsgIDType = 1;
                            bErrorCode = true;
                            nMsgLen = 10;
                            notifyErrorCode(code);
                            if(revData.length()- nStartIdx >= nMsgLen) {
                                break;
                            }
                            else {
                                nMsgIDType = -2;
                                nLeftSize = (5 - (revData.length()- nStartIdx) / 2);
                                break;
                            }
                        }
                        nErrorCode++;
                    }
                    if(nMsgIDType == 1) {
                        break;
                    }
                    nLastWaitIdx = k;
                }
                if(revData.length() == 0) {
                    nMsgIDType = 0;
                }

                if(nMsgIDType == 1) {
                    readStr = revData.substring(nStartIdx, nStartIdx + nMsgLen);

                    String crcStr = crcToHex(hexToBytes(readStr.substring(0, readStr.length() - 4)));
                    String rcvCrc = readStr.substring(readStr.length() - 4);
                    if(crcStr.compareTo(rcvCrc) == 0) {
                        rcvStr = readStr;
                        break;
                    }
                    else {
                        nMsgIDType = -3;
                    }
                }
                // Records the attempt that ended without a verified frame, for the final log line.
                nLastRetryIdx = i;
            } catch (Exception e) {
                // The failure is logged; a broken-pipe IOException also hands null to
                // setSerialPort. A comm_error plus retry_later message with the original text is
                // then thrown, with no retry.
                LogModel.i("YT##Y15RS232",e.toString());
                if(e.toString().contains("java.io.IOException: Broken pipe")) {
                    MyApplication.getInstance().setSerialPort(null);
                }
                String message = MyApplication.getAppContext().getString(R.string.comm_error) + "\n"
                        + MyApplication.getAppContext().getString(R.string.retry_later);
                throw new Exception(message+"\n"+e.toString());
            }
        }
        LogModel.i("YT##Y15RS232","in:"+nLastWaitIdx+",out:"+nLastRetryIdx);
        if(nMsgIDType != 1) {
            // The error text names the operation, e.g. "Y15 read -" for mode 1.
            String errorMsg = "Y15 " + operateInfo + " -";
            switch (nMsgIDType) {
                case -3:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error03);
                    break;
                }
                case -2:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error02);
                    break;
                }
                case -1:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error01);
                    break;
                }
                case 0:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error00);
                    break;
                }
            }

            throw new Exception(   MyApplication.getAppContext().getString(R.string.comm_survey) + "\n" + "（" + errorMsg +  "）" );
        }
        else {
            if(bErrorCode) {
                String message = getErrorMessage(errorCodes[nErrorCode]);
                throw new Exception(message);
            }
        }

        return rcvStr.toUpperCase();
    }

    /**
     * Reads a fixed ten-byte reply (20 hex characters) in one attempt of 20 polls; unlike the
     * other methods it does not update the timestamp or the heart counter after writing.
     */
    public static synchronized String readSensorData(byte[] writeByte) throws Exception{
        if((writeByte.length == 0)) {
            return null;
        }
        //获取串口
        ISerialPort spt = MyApplication.getInstance().getSerialPort();
        if((spt == null)||(!spt.getConnectionStatus())) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error1)+  "001" );
        }
        int loopCnt = 1;
        int sleepCount = 20;
        String readStr;
        String rcvStr = "";
        StringBuilder revData = new StringBuilder();

        int nLeftSize = 10;
        byte[] reader;
        int nRet = 0;
        boolean bErrorCode = false;
        int nErrorCode = 0;
        int nStartIdx = 0;
        int nMsgIDType = 0;
        int nMsgLen = 20;
        // 最后一次未完成读取的轮次
        int nLastWaitIdx = 0;

        // Legacy header is "0146" plus request bytes 4 to 7, and the newer one is bytes 0, 1, 4,
        // 5, 6, 7; either way the request needs at least 8 bytes.
        String readHead = "0146";
        readHead += bytesToHex(writeByte,4,7);
        if(DeviceCommand.protocolVersion >= DeviceCommand.versionThreshold) {
            readHead = String.format("%02X%02X%02X%02X%02X%02X",writeByte[0],writeByte[1],
                    writeByte[4],writeByte[5],writeByte[6],writeByte[7]);
        }

        for(int i = 0;i< loopCnt;i++) {
            try {
                rcvStr = "";
                revData.delete(0, revData.length());

                // 清理硬件串口发送和接收缓存
                spt.purgeHwBuffers(true,true);
                spt.write(writeByte);

                // With this pause and the 10 ms sleep before each poll, the first read comes about
                // 20 ms after the write.
                Thread.sleep(10);

                nLeftSize = 10;
                bErrorCode = false;
                nErrorCode = 0;
                boolean bHasFoundResponse = false;
                for(int k = 0; k < sleepCount; k++ ){
                    Thread.sleep(10);
                    reader = new byte[nLeftSize];
                    nRet = spt.read(reader);
                    if(nRet <= 0) {
                        nLastWaitIdx = k;
                        continue;
                    }

                    readStr = bytesToHex(reader,0,nRet-1);
                    if(readStr == null) {
                        nLastWaitIdx = k;
                        continue;
                    }
                    revData.append(readStr.toUpperCase());

                    if(bHasFoundResponse) {
                        if(nRet < nLeftSize) {
                            nLeftSize -= nRet;
                            nMsgIDType = -2;
                            nLastWaitIdx = k;
                            continue;
                        }
                        else {
                            nMsgIDType = 1;
                            break;
                        }
                    }

                    nStartIdx = revData.toString().indexOf(readHead);
                    if(nStartIdx >= 0) {
                        bHasFoundResponse = true;
                        nMsgIDType = 1;
                        nMsgLen = 20;
                        if(revData.length() - nStartIdx >= nMsgLen) {
                            break;
                        }
                        else {
                            nMsgIDType = -2;
                            // Bytes still missing from the ten-byte frame: e.g. 8 hex characters
                            // after the header (4 bytes) leave 6 to read.
                            nLeftSize = (10 - (revData.length()- nStartIdx) / 2);
                            nLastWaitIdx = k;
                            continue;
                        }
                    }
                    else {
                        nMsgIDType = -1;
                    }
                    nErrorCode = 0;
                    for(String code : errorCodes) {
                        nStartIdx = revData.toString().indexOf(code);
                        if(nStartIdx >= 0) {
                            bHasFoundResponse = true;
                            nMsgIDType = 1;
                            bErrorCode = true;
                            nMsgLen = 10;
                            notifyErrorCode(code);
                            if(revData.length()- nStartIdx >= nMsgLen) {
                                break;
                            }
                            else {
                                nMsgIDType = -2;
                                nLeftSize = (5 - (revData.length()- nStartIdx) / 2);
                                break;
                            }
                        }
                        nErrorCode++;
                    }
                    if(nMsgIDType == 1) {
                        break;
                    }
                    nLastWaitIdx = k;
                }
                if(revData.length() == 0) {
                    nMsgIDType = 0;
                }

                if(nMsgIDType == 1) {
                    readStr = revData.substring(nStartIdx, nStartIdx + nMsgLen);

                    String crcStr = crcToHex(hexToBytes(readStr.substring(0, readStr.length() - 4)));
                    String rcvCrc = readStr.substring(readStr.length() - 4);
                    if(crcStr.compareTo(rcvCrc) == 0) { // CRC验证成功
                        rcvStr = readStr;
                        break;
                    }
                    else {
                        nMsgIDType = -3;
                    }
                }
            } catch (Exception e) {
                throw new Exception(e.toString());
            }
        }
        // Outcome handling below matches exchangeWithRetry, including the "Y15 write -" prefix.
        LogModel.i("YT##Y15RS232","in:"+nLastWaitIdx);

        if(nMsgIDType != 1) {
            String errorMsg = "Y15 write -";
            switch (nMsgIDType) {
                case -3:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error03);
                    break;
                }
                case -2:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error02);
                    break;
                }
                case -1:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error01);
                    break;
                }
                case 0:{
                    errorMsg = errorMsg + MyApplication.getAppContext().getString(R.string.comm_error00);
                    break;
                }
            }

            throw new Exception(   MyApplication.getAppContext().getString(R.string.comm_survey) + "\n" + "（" + errorMsg +  "）" );
        }
        else {
            if(bErrorCode) {
                String message = getErrorMessage(errorCodes[nErrorCode]);
                throw new Exception(message);
            }
        }

        return rcvStr.toUpperCase();
    }
}

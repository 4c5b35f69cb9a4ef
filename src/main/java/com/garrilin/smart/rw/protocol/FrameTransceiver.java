/*
 * Sends one frame on the application's serial port and returns the validated reply as uppercase
 * hex. Each of up to three attempts drains stale input, writes the frame, then polls up to 20
 * times. While polling it builds a hex string and looks for either the echoed 6-byte header of the
 * frame or one of the error codes 8101 to 8105. A complete frame whose XOR checksum matches ends
 * the exchange. An error code becomes an exception carrying its localized text, and every other
 * failure becomes an exception carrying a status code. The method is synchronized, so exchanges on
 * the shared port never interleave.
 */
package com.garrilin.smart.rw.protocol;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

public abstract class FrameTransceiver {

    /**
     * The timeout is ignored; the wait depends only on the frame lengths.
     */
    public static String sendFrame(byte[] cmdByte, int rcvLen, int timeout) throws Exception {
        return transceive(cmdByte, rcvLen);
    }


    /**
     * 通信
     *
     * @param order
     *            byte[] 准备发送的指令 | Order to send
     * @return String 返回的结果 | Data received
     */
    public static synchronized String transceive(byte[] order, int dataSize) throws Exception {


        // dx records each attempt's outcome: 1 for a complete frame, 0 when nothing arrived, -1
        // when no header was found, -2 for an incomplete frame and -3 for a checksum mismatch.
        // regionIndex selects the framePath row that is reported when problem is set.
        String backlog = "";
        int regionIndex = 0;
        boolean problem = false;
        int dx = 0;
        // Returns null rather than throwing on an empty order or a negative dataSize.
        if ((order.length == 0) || (dataSize < 0)) {
            return null;
        }

        String readBuf = "";

        ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
        // getConnectionStatus reflects MyBTSocket.ConnectOk, which only a successful
        // SerialModel.connectBT sets.
        if (serialPort == null || serialPort.getConnectionStatus() == false) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
        }


        byte[] recvData;
        int method = 0;
        int recvLen = 0;
        int readLen;
        int i;
        StringBuilder sbRecv = new StringBuilder();
        String orderh = "";
        int rem = 0;
        int repos = 0;
        int frameLen = 0;
        int TryOut = 3;

        // The reply is 6 header bytes, the data and 1 checksum byte; dataSize 2 gives 9 bytes, or
        // 18 hex characters.
        recvLen = dataSize + 7;

        // The end index is inclusive, so the header is the first 6 bytes (12 hex characters):
        // lead, command, address and length.
        orderh = bytesToHex(order, 0, 5);// Frame header
        // These are searched for as hex text only when the normal header is absent; the first code
        // found wins.
        String[][] framePath = {{"8101", MyApplication.getAppContext().getString(R.string.ent_comm_8101)},
                {"8102", MyApplication.getAppContext().getString(R.string.ent_comm_8102)},
                {"8103", MyApplication.getAppContext().getString(R.string.ent_comm_8103)},
                {"8104", MyApplication.getAppContext().getString(R.string.ent_comm_8104)},
                {"8105", MyApplication.getAppContext().getString(R.string.ent_comm_8105)}};


        try {
            int n = 0;
            for (n = 0; n < TryOut; n++) {
                backlog = "";
                sbRecv.delete(0, sbRecv.length());
                // 尽量减少读到缓存中垃圾数据
                recvData = new byte[1024];
                // Discards up to 1024 pending bytes so that leftovers from an earlier exchange are
                // not taken as this reply.
                serialPort.read(recvData);
                // 发送内容
                serialPort.write(order);

                // For a 7-byte order this waits 7×10×1000/9600×4 ≈ 29 ms.
                Thread.sleep(delayMillis(order.length));

                // rem: 还需读取的字节数
                rem = recvLen;
                method = 0;
                regionIndex = 0;
                dx = 0;
                repos = 0;

                // Each poll waits in proportion to the bytes still expected (rem 9 gives 37 ms)
                // and reads at most rem bytes.
                for (i = 0; i < 20; i++) {
                    Thread.sleep(delayMillis(rem));
                    recvData = new byte[rem];
                    readLen = serialPort.read(recvData);
                    if (readLen <= 0) {
                        continue;
                    }
                    // Converts only the bytes actually read.
                    readBuf = bytesToHex(recvData, 0, readLen - 1);
                    if (null == readBuf) {
                        continue;
                    }
                    sbRecv.append(readBuf.toUpperCase());
                    // method 0 means the header or error code is still being searched for; method
                    // 1 means it was found and rem counts the bytes still missing.
                    if (0 == method) {
                        repos = sbRecv.toString().indexOf(orderh);
                        if (0 > repos) {
                            // Look for an error frame instead
                            regionIndex = 0;
                            for (int ii = 0; ii < framePath.length; ii++) {
                                repos = sbRecv.toString().indexOf(framePath[ii][0]);
                                if (0 > repos) {
                                    regionIndex++;
                                    problem = false;
                                    method = 0;
                                    dx = -1;
                                    continue;
                                }
                                // An error frame is 3 bytes, that is the code and a checksum. If
                                // only "8101" has arrived, rem becomes 3 − 4/2 = 1.
                                frameLen = 6;
                                if (sbRecv.length() - repos >= 6) {
                                    rem = 0;
                                    problem = true;
                                    method = 1;
                                    dx = 1;
                                } else {
                                    rem = 3 - (sbRecv.length() - repos) / 2;// 计算剩余数字个数
                                    problem = true;
                                    method = 1;
                                    dx = -2;
                                }
                                break;
                            }
                        } else {
                            // frameLen is measured in hex characters. With dataSize 0 it is 14; if
                            // 10 characters have arrived after repos, rem becomes 7 − 5 = 2.
                            frameLen = recvLen * 2;
                            if (sbRecv.length() - repos >= frameLen) {
                                dx = 1;
                                break;
                            }
                            rem = recvLen - (sbRecv.length() - repos) / 2;// 计算剩余数字个数
                            dx = -2;
                            method = 1;
                        }
                        if (dx != 1) {
                            continue;
                        }
                        break;
                    } else {
                        // From here on, completion is judged by byte counts only. A read that
                        // covers the remainder ends polling without rechecking the text length.
                        if (readLen < rem) {
                            rem -= readLen;
                            dx = -2;
                            continue;
                        }
                        dx = 1;
                        break;
                    }
                }

                if (sbRecv.length() == 0) {
                    dx = 0;// 超时
                }

                // The last byte of the matched frame must equal the XOR of all bytes before it.
                // This applies to error frames too, where 2 bytes are checked against the third.
                if (dx == 1) {
                    backlog = sbRecv.substring(repos, repos + frameLen);
                    String checksumHex = checksumHex(hexToBytes(backlog.substring(0, backlog.length() - 2)));
                    if (0 == checksumHex.compareTo(backlog.substring(backlog.length() - 2))) {
                        dx = 1;
                        // The break leaves the retry loop. A mismatch sets -3 and the next attempt
                        // starts afresh.
                        break;
                    } else {
                        dx = -3;// 数值和验证错误
                    }
                }
            }
        } catch (Exception e) {
            // Interrupted sleeps and I/O failures are rethrown as a plain Exception whose message
            // is the original's toString().
            throw new Exception(e.toString());
        }
        if (dx != 1) {
            String msg = MyApplication.getAppContext().getString(R.string.exception_09);

            switch (dx) {
                case 0: // nothing received
                    msg += MyApplication.getAppContext().getString(R.string.exception_0);
                    break;
                case -1: // no matching frame header
                    msg += MyApplication.getAppContext().getString(R.string.exception_01);
                    break;
                case -2: // incomplete frame
                    msg += MyApplication.getAppContext().getString(R.string.exception_02);
                    break;
                case -3: // checksum mismatch
                    msg += MyApplication.getAppContext().getString(R.string.exception_03);
                    break;
            }

            // The numeric dx is appended so that callers can tell the failure kinds apart.
            msg += "\ncommQuality: " + dx;
            throw new Exception(msg);
        } else {

            // A checksum-valid error frame still fails: the message combines that code's localized
            // text with the sent and received hex.
            if (problem) {
                throw new Exception(framePath[regionIndex][1]
                        + "\ns:"
                        + StringUtils.bytesToHexString(order)
                        + "\nr:"
                        + sbRecv);
            }

            return backlog;
        }

    }

    // Check sum
    private static byte xorChecksum(byte[] data) {
        byte chk8 = 0;
        for (int i = 0; i < data.length; i++) {
            chk8 = (byte) ((chk8 ^ data[i]) & 0xff);
        }
        return chk8;
    }


    // Bytes to Hex strings
    private static String bytesToHex(byte[] data, int start, int end) {
        if ((start < 0) || (end > (data.length - 1))) {
            return null;
        }
        int length = end - start + 1;
        if (length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) { // To hex
            if ((data[start + i] & 0xFF) < 16)
                sb.append("0").append(Long.toString(data[start + i] & 0xFF, 16).toUpperCase());
            else
                sb.append(Long.toString(data[start + i] & 0xFF, 16).toUpperCase());
        }
        return sb.toString();
    }

    private static int timeoutScale(int x) {
        return (10 * x);
    }


    /**
     * The result is recvLen×10×1000/9600×4 ms, truncated; 9 bytes give 37 ms.
     */
    private static long delayMillis(int recvLen) {
        return (long) (timeoutScale(recvLen) * 1000 / 9600.0F * 4.0F);
    }

    private static String checksumHex(byte[] data) {
        if (null == data) {
            return null;
        }
        return String.format("%02X", (xorChecksum(data) & 0xFF));
    }

    // Hex Strings to byte array
    private static byte[] hexToBytes(String hex) {
        if ((hex == null) || (hex.isEmpty()))
            return null;
        int l = hex.length() / 2;
        byte[] rst = new byte[l];
        for (int i = 0; i < l; i++)
            rst[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 0xFF);
        return rst;
    }

}

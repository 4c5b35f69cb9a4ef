/*
 * Sends a request frame over the application's serial port and collects the reply, repeating the
 * whole exchange up to three times. Each attempt drains pending input and writes the frame. It
 * then polls up to 50 times, hex-encoding what arrives and searching the collected text for the
 * expected reply header or a known exception header, then reads only the bytes still missing. The
 * finished frame is cut out and its trailing CRC compared with one recomputed by crc16 and crcHex.
 * transmit expects the 8-byte write echo, readFrame the 5+2n-byte read reply; both return
 * upper-case hex and turn failures or exception replies into exceptions.
 */
package board;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

public abstract class SerialFrame {


    // 循环冗余校验(CRC) 计算
    //   多项式 CRC-16（x^16+x^15+x^2+1）
    private static int crc16(byte[] data) {
        // Unlike the request-side CRC, this covers every byte passed in; callers pass the frame
        // with its CRC already removed.
        int n = data.length;
        int i, j;
        int crc = 0xFFFF;
        for (i = 0; i < n; i++) {
            crc ^= (data[i] & 0xFF);
            for (j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1)
                    crc = (crc >> 1) ^ 0xA001;
                else
                    crc = (crc >> 1);
            }
        }
        return crc;
    }

    /**
     * 发送modbus协议，一般用于写操作
     *
     * @param sendData SEND
     * @return HEXSTRING
     * @throws Exception Exception
     */
    public static String transmit(byte[] sendData, int responseLength) throws Exception {
        // An empty frame returns null without touching the port.
        if (sendData.length == 0) {
            return null;
        }
        ISerialPort com = MyApplication.getInstance().getSerialPort();
        // The port is fetched from the application singleton on each call; a missing or
        // disconnected port fails before anything is sent.
        if (com == null || !com.getConnectionStatus()) {
            throw new Exception("串口异常！");
        }
        //报文状态  0=未收到报文 1=正常 -1=未找到报文 -2=回文数目不足  -3=校验错误
        int status = 0;
        // Set when the header matched an ERROR_TABLE key; such a reply still goes through the CRC
        // check and is then turned into an exception carrying that entry's text.
        boolean flag_error = false;
        StringBuilder receiveData = new StringBuilder();
        byte[] receivBuf = new byte[1024];

        // Keys are 0xFF, the write function with its high bit set (0x86), and an exception code;
        // these replies are 5 bytes, hence the frame length of 10 hex characters below.
        final String[][] ERROR_TABLE = new String[][]{
                {"FF8601", "数据内容值错误：数据内容值太大，不是驱动器所能辨识的内容值。"},
                {"FF8602", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8603", "密码锁定：参数不可改。"},
                {"FF8604", "参数于运转中不可改。"},
                {"FF8610", "传输超时。"}
        };

        //正常的报文头
        String SEND_OK_HEAD = "FF06";
        String RECEIVE_NO_CONTENT = "未收到回复";
        String RECEIVE_NO_HEAD = "未找到报文头";
        String RECEIVE_NO_ENOUGH = "回文长度不够";
        String RECEIVE_NO_CHECK = "回文校验错误";

        // Three attempts of 50 polls spaced 10 ms apart, so an unanswered exchange waits roughly
        // 1.5 s before failing.
        int nCount = 3;
        int nSleep = 10;
        int n = 0, w = 0;
        // 记录日志用：最后一次未完成的读取序号和发送序号
        int lastRead = 0, lastAttempt = 0;
        String strRecv = "";
        int nErrorIndex = 0;
        // 需截取的报文长度（十六进制字符数）
        int frameLength = 0;

        try {
            for (w = 0; w < nCount; w++) {
                //清空接收缓冲区
                receiveData.delete(0, receiveData.length());
                // One read into a scratch buffer discards stale bytes from an earlier exchange
                // before sending.
                com.read(receivBuf);

                //发送数据
                com.write(sendData);
                Thread.sleep(nSleep);

                int nRead = 0;
                status = 0;
                boolean headFound = false;
                // The first read asks for 8 bytes, a full write echo; after a partial frame it
                // shrinks to the bytes still missing.
                int nund_len = 8;
                int start_index = 0;
                nErrorIndex = 0;
                for (n = 0; n < 50; n++) {
                    Thread.sleep(nSleep);
                    //每次读取nund_len个字节
                    byte[] readBuff = new byte[nund_len];
                    nRead = com.read(readBuff);
                    // Empty reads only use up one of the 50 polls.
                    if (nRead <= 0) {
                        lastRead = n;
                        continue;
                    }
                    // toHex gives null if the port reports more bytes than the buffer holds, and
                    // that read is skipped.
                    String hex = toHex(readBuff, 0, nRead - 1);
                    if (hex == null) {
                        lastRead = n;
                        continue;
                    }

                    receiveData.append(hex.toUpperCase());
                    if (!headFound) {
                        // The header is searched in all collected text, so bytes before it are
                        // tolerated and start_index marks where the frame begins.
                        start_index = receiveData.toString().indexOf(SEND_OK_HEAD);
                        if (start_index < 0) {
                            nErrorIndex = 0;
                            //寻找ERROR报文头
                            for (int i = 0; i < ERROR_TABLE.length; i++) {
                                start_index = receiveData.toString().indexOf(ERROR_TABLE[i][0]);
                                if (start_index >= 0) {
                                    nErrorIndex = i;
                                    flag_error = true;
                                    headFound = true;
                                    frameLength = 10;
                                    if (receiveData.length() - start_index >= 10) {
                                        //完整的
                                        status = 1;
                                        nund_len = 0;
                                    } else {
                                        // E.g. 3 bytes (6 characters) received from the header
                                        // leave 5 - 3 = 2 bytes to request.
                                        nund_len = 5 - (receiveData.length() - start_index) / 2;
                                        status = -2;
                                    }
                                    break;
                                }
                                nErrorIndex++;
                                flag_error = false;
                                status = -1;    // 未找到报文头
                            }
                            // A complete exception frame ends polling at once; a partial one is
                            // finished by the headFound branch on later polls.
                            if (status == 1) {
                                break;
                            }
                        } else {    //success
                            flag_error = false;
                            frameLength = 16;
                            if (receiveData.length() - start_index >= 16) {
                                status = 1;
                                break;
                            } else {
                                // E.g. 5 bytes received from the header leave 8 - 5 = 3 bytes to
                                // request next.
                                nund_len = 8 - (receiveData.length() - start_index) / 2;
                                status = -2;
                                headFound = true;
                            }
                        }
                    } else {
                        // Each later read is subtracted from the remaining count; a read supplying
                        // at least what was missing marks the frame complete.
                        if (nRead < nund_len) {
                            status = -2;    // 回文长度不够
                            nund_len -= nRead;
                        } else {
                            status = 1;
                            break;
                        }
                    }
                    lastRead = n;
                }

                // An attempt that received nothing reports status 0, "no reply".
                if (receiveData.length() == 0) {
                    status = 0;
                }
                if (status == 1) {
                    // Exactly frameLength characters are taken from the header on, dropping
                    // anything before or after.
                    strRecv = receiveData.substring(start_index, start_index + frameLength);
                    // The last four characters are the received CRC, low byte first; crcHex
                    // recomputes it in that order over the preceding bytes.
                    String strCRC = crcHex(hexToBytes(strRecv.substring(0, strRecv.length() - 4)));
                    if (strCRC.compareTo(strRecv.substring(strRecv.length() - 4)) == 0) {
                        status = 1;    //校验OK
                        break;
                    } else {
                        // A mismatch leaves status -3, and if attempts remain the exchange
                        // restarts from scratch.
                        status = -3;     //校验失败
                    }
                } else {
                    strRecv = "";
                }
                lastAttempt = w;
            }

            LogModel.i("##YTESRS232", "n:" + lastRead + ",w:" + lastAttempt);
        } catch (Exception e) {
            // Any exception inside the exchange, including an interrupted sleep, is re-thrown as a
            // plain Exception holding the original's toString text.
            throw new Exception(e.toString());
        }

        // Only the final attempt's status is reported, prefixed "write -" so the message shows
        // which kind of exchange failed.
        if (status != 1) {
            switch (status) {
                case 0:
                    RECEIVE_NO_CONTENT = "write -" + RECEIVE_NO_CONTENT;
                    break;
                case -1:
                    RECEIVE_NO_CONTENT = "write -" + RECEIVE_NO_HEAD;
                    break;
                case -2:
                    RECEIVE_NO_CONTENT = "write -" + RECEIVE_NO_ENOUGH;
                    break;
                case -3:
                    RECEIVE_NO_CONTENT = "write -" + RECEIVE_NO_CHECK;
                    break;
                default:
                    RECEIVE_NO_CONTENT = "write -";
                    break;
            }
            throw new Exception(MyApplication.getAppContext().getString(R.string.board_error) + "（" + RECEIVE_NO_CONTENT + "）");
        }
        // Reached only when a complete exception reply passed its CRC check; the message adds both
        // frames in hex.
        if (flag_error) {
            throw new Exception(ERROR_TABLE[nErrorIndex][1] + "\nsend:" + toHex(sendData, 0, sendData.length - 1) + "\nreceive:" + receiveData);
        }

        return strRecv;
    }

    /**
     * Gives two upper-case hex digits per byte from start to end inclusive, e.g. {0x0A, 0xFF}
     * gives "0AFF"; an out-of-range or empty span gives null.
     */
    private static String toHex(byte[] bytes, int start, int end) {
        if (start < 0 || end > bytes.length - 1) {
            return null;
        }
        int length = end - start + 1;
        if (length > 0) {
            StringBuilder sb = new StringBuilder();
            String stmp = "";
            for (int n = 0; n < length; n++) {
                // Values below 16 get a leading zero so every byte is two characters wide.
                if ((bytes[start + n] & 0xFF) < 16) {
                    sb.append("0").append(Long.toString(bytes[start + n] & 0xFF, 16).toUpperCase());
                } else {
                    stmp = Long.toString(bytes[start + n] & 0xFF, 16);
                    sb.append(stmp.toUpperCase());
                }
            }
            return sb.toString();
        }
        return null;
    }

    // 低字节在前
    private static String crcHex(byte[] data) {
        // Swaps the CRC to low byte first, matching frame order: 0x1234 becomes "3412"; null input
        // gives null.
        if (data == null) {
            return null;
        }
        String hex = String.format("%04x", crc16(data)).toUpperCase();
        return hex.substring(2, 4) + hex.substring(0, 2);
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        // Two characters per byte, so an odd trailing character is ignored; null or empty input
        // gives null.
        int len = hex.length() / 2;
        byte[] buf = new byte[len];
        for (int n = 0; n < len; n++) {
            buf[n] = (byte) (Integer.parseInt(hex.substring(n * 2, n * 2 + 2), 16) & 0xFF);
        }
        return buf;
    }

    /**
     * 发送modbus协议，常用于读操作
     *
     * @param sendData      SEND
     * @param readDataCount number of registers
     * @return 回复报文的十六进制字符串
     * @throws Exception Exception
     */
    public static String readFrame(byte[] sendData, int readDataCount, int responseLength) throws Exception {
        // A negative register count or an empty frame returns null without using the port.
        if (sendData.length == 0 || readDataCount < 0) {
            return null;
        }
        ISerialPort com = MyApplication.getInstance().getSerialPort();
        if (com == null || !com.getConnectionStatus()) {
            throw new Exception("串口异常！");
        }
        //报文状态  0=未收到报文 1=正常 -1=未找到报文 -2=回文数目不足  -3=校验错误
        int status = 0;
        boolean flag_error = false;
        StringBuilder receiveData = new StringBuilder();
        byte[] receivBuf = new byte[1024];

        // Reply bytes for n registers: station, function, byte count, 2n data bytes and two CRC
        // bytes; n = 2 gives 9 bytes, 18 hex characters.
        final int SEND_LENGTH_2 = readDataCount * 2 + 5;

        // The header includes the byte count, so n = 2 gives "FF0304" and a reply for another
        // count does not match.
        final String SEND_OK_HEAD = String.format("FF03%02X", (readDataCount * 2) & 0xFF);
        // Exception replies to function 0x03 carry 0x83 in the function position.
        final String[][] ERROR_TABLE = new String[][]{
                {"FF8302", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8310", "传输超时。"}
        };

        String RECEIVE_NO_CONTENT = "未收到回复";
        String RECEIVE_NO_HEAD = "未找到报文头";
        String RECEIVE_NO_ENOUGH = "回文长度不够";
        String RECEIVE_NO_CHECK = "回文校验错误";

        int nCount = 3;
        int nSleep = 10;
        int n = 0, w = 0;
        // 记录日志用：最后一次未完成的读取序号和发送序号
        int lastRead = 0, lastAttempt = 0;
        String strRecv = "";
        int nErrorIndex = 0;
        // 需截取的报文长度（十六进制字符数）
        int frameLength = 0;

        try {
            for (w = 0; w < nCount; w++) {
                //清空接收缓冲区
                receiveData.delete(0, receiveData.length());
                com.read(receivBuf);

                //发送数据
                com.write(sendData);
                Thread.sleep(nSleep);

                int nRead = 0;
                status = 0;
                boolean headFound = false;
                int start_index = 0;
                // The first read asks for the whole expected reply at once.
                int len = SEND_LENGTH_2;
                nErrorIndex = 0;
                for (n = 0; n < 50; n++) {
                    Thread.sleep(nSleep);
                    //每次读取len个字节
                    byte[] readBuff = new byte[len];
                    nRead = com.read(readBuff);
                    if (nRead <= 0) {
                        lastRead = n;
                        continue;
                    }
                    String hex = toHex(readBuff, 0, nRead - 1);
                    if (hex == null) {
                        lastRead = n;
                        continue;
                    }

                    receiveData.append(hex.toUpperCase());
                    if (headFound) {
                        if (nRead < len) {
                            status = -2;    // 回文长度不够
                            len -= nRead;
                        } else {
                            status = 1;
                            break;
                        }
                    } else {
                        start_index = receiveData.toString().indexOf(SEND_OK_HEAD);
                        if (start_index < 0) {
                            //寻找ERROR报文头
                            nErrorIndex = 0;
                            for (int i = 0; i < ERROR_TABLE.length; i++) {
                                start_index = receiveData.toString().indexOf(ERROR_TABLE[i][0]);
                                if (start_index >= 0) {
                                    nErrorIndex = i;
                                    flag_error = true;
                                    headFound = true;
                                    frameLength = 10;
                                    if (receiveData.length() - start_index >= 10) {
                                        //完整的
                                        status = 1;
                                        len = 0;
                                    } else {
                                        len = 5 - (receiveData.length() - start_index) / 2;
                                        status = -2;
                                    }
                                    break;
                                }
                                flag_error = false;
                                status = -1;    // 未找到报文头
                            }
                            if (status == 1) {
                                break;
                            }
                        } else {    //success
                            flag_error = false;
                            // frameLength counts hex characters, twice the byte count.
                            frameLength = SEND_LENGTH_2 * 2;
                            if (receiveData.length() - start_index >= SEND_LENGTH_2 * 2) {
                                status = 1;
                                break;
                            } else {
                                // E.g. with 9 bytes expected and 4 received from the header, 5
                                // more are requested.
                                len = SEND_LENGTH_2 - (receiveData.length() - start_index) / 2;
                                status = -2;
                                headFound = true;
                            }
                        }
                    }
                    lastRead = n;
                }

                if (receiveData.length() == 0) {
                    status = 0;
                }
                if (status == 1) {
                    strRecv = receiveData.substring(start_index, start_index + frameLength);
                    String strCRC = crcHex(hexToBytes(strRecv.substring(0, strRecv.length() - 4)));
                    if (strCRC.compareTo(strRecv.substring(strRecv.length() - 4)) == 0) {
                        status = 1;    //校验OK
                        break;
                    } else {
                        status = -3;     //校验失败
                    }
                } else {
                    strRecv = "";
                }
                lastAttempt = w;
            }
            LogModel.i("##YTESRS232", "n:" + lastRead + ",w:" + lastAttempt);
        } catch (Exception e) {
            throw new Exception(e.toString());
        }

        // Same status mapping as transmit, prefixed "read -".
        if (status != 1) {
            switch (status) {
                case 0:
                    RECEIVE_NO_CONTENT = "read -" + RECEIVE_NO_CONTENT;
                    break;
                case -1:
                    RECEIVE_NO_CONTENT = "read -" + RECEIVE_NO_HEAD;
                    break;
                case -2:
                    RECEIVE_NO_CONTENT = "read -" + RECEIVE_NO_ENOUGH;
                    break;
                case -3:
                    RECEIVE_NO_CONTENT = "read -" + RECEIVE_NO_CHECK;
                    break;
                default:
                    RECEIVE_NO_CONTENT = "read -";
                    break;
            }
            throw new Exception(MyApplication.getAppContext().getString(R.string.board_error) + "（" + RECEIVE_NO_CONTENT + "）");
        }
        if (flag_error) {
            throw new Exception(ERROR_TABLE[nErrorIndex][1] + "\nsend:" + toHex(sendData, 0, sendData.length - 1) + "\nreceive:" + receiveData);
        }

        return strRecv.toUpperCase();
    }
}

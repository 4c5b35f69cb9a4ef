/*
 * Frames commands for a serial-port device, runs them over the application's shared ISerialPort,
 * and validates firmware packages before they are written to disk. Firmware JSON goes through
 * parseFirmwareJson, which checks its Base64 payload against an embedded MD5, a fixed list of
 * accepted digests and a user code. writeFirmwareFile stores the decoded text only after those
 * checks pass. Each exchange first drains the port, then writes, then polls it up to 100 times
 * with 10 ms pauses, failing with comm_error on timeout. The synchronized methods lock the class,
 * so no two of them run at once.
 */
package app.burn;

import android.content.Context;
import android.util.Base64;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

public abstract class BurnProtocol {

    /**
     * 指令附加校验码
     *
     * @param bin 指令内容
     * @return 附加校验码后的指令
     */
    public static byte[] appendChecksum(byte[] bin) {
        // The input stays untouched; the checksum goes in the one extra slot, so {0x01, 0x02}
        // becomes {0x01, 0x02, 0xFD}.
        byte[] bout = new byte[bin.length + 1];
        System.arraycopy(bin, 0, bout, 0, bin.length);
        bout[bout.length - 1] = calcChecksum(bin);
        return bout;
    }

    /**
     * 计算校验码（字节和的补码）
     *
     * @param bin 数据内容
     * @return 校验码
     */
    public static byte calcChecksum(byte[] bin) {
        int checksum = 0;
        for (int i = 0; i < bin.length; i++) {
            // Keeps a running byte sum in 0..255; Java bytes are signed, so a value such as 0x80
            // adds -128 and the negative branch wraps it back up by 0x100.
            checksum += bin[i];
            if (checksum > 0xff) {
                checksum -= 0x100;
            } else if (checksum < 0) {
                checksum += 0x100;
            }
        }
        // Two's complement of the sum, so data plus this byte sums to zero mod 256: bytes 0x01,
        // 0x02 give sum 3 and checksum 0xFF - 3 + 1 = 0xFD. A zero sum stays 0 rather than
        // becoming 0x100.
        if (checksum != 0) {
            checksum = 0xff - checksum + 1;
        }
        return (byte) (checksum & 0xff);
    }


    /**
     * 解析固件包数据
     * @return 返回固件数据正文
     */
    public static String parseFirmwareJson(String json, Context context) throws Exception{
        // Input of four or fewer characters is rejected before JSON parsing, and the message
        // echoes the raw input.
        if (json == null || json.length() <= 4) {
            throw new Exception(context.getString(R.string.apk_warn1) + "（ error " + json + "）");
        }

        JSONObject jo = new JSONObject(json);

        // getString throws if MOTFILE, MOTMD5 or ENCUSER is absent, so any missing key aborts the
        // parse.
        String sMOTFILE = jo.getString("MOTFILE");
        String sMOTMD5 = jo.getString("MOTMD5");
        String sUSER = jo.getString("ENCUSER");
        // The decoded payload becomes a String in the platform default charset, and md5Hex hashes
        // its getBytes() again, so the digest covers the re-encoded text rather than the raw
        // decoded bytes.
        String sAllFirmwareData = new String(Base64.decode(sMOTFILE.getBytes(), Base64.DEFAULT)); // 固件数据

        String sDataMd5 = md5Hex(sAllFirmwareData);
        LogModel.i("ACME**BurnModel", "getMd5:" + sDataMd5);
        // MOTMD5 holds the raw digest bytes in Base64; turning them into hex lets them be compared
        // with md5Hex's hex output.
        String sDownLoadSongMd5 = StringUtils.bytesToHexString(Base64.decode(sMOTMD5.getBytes(), Base64.DEFAULT)); // 固件包中的MD5值
        LogModel.i("ACME**BurnModel", "md5:" + sDownLoadSongMd5);
        // 固件数据的MD5须与固件包中的MD5一致
        if (sDownLoadSongMd5 == null || sDataMd5 == null || !sDownLoadSongMd5.equalsIgnoreCase(sDataMd5)) {
            throw new Exception(context.getString(R.string.apk_warn1) + " （ md5 error ）");
        }
        // 仅接受已知固件的MD5
        if(sDownLoadSongMd5 != null && !sDownLoadSongMd5.equals("E0FF0B020D2546167B3B02180CA4402C") &&
                !sDownLoadSongMd5.equals("48A61ECB3BD6AB803F0D2BA713EEE9D1") &&
                !sDownLoadSongMd5.equals("5C5EA7048D4529AA34A17ECA065D87C3") &&
                !sDownLoadSongMd5.equals("285845C613002DCCAC20365010A13339") &&
                !sDownLoadSongMd5.equals("D9446A033FE812A4B2648B9B6CC901EF") &&
                !sDownLoadSongMd5.equals("70F171FCF38496F1EAED1C0E10559FEF")
        ) {
            // Even a self-consistent package fails here unless its digest is in the accepted list;
            // this comparison is case-sensitive, unlike the one above.
            throw new Exception(context.getString(R.string.apk_warn1) + " （ md5 error ）");
        }
        LogModel.i("ACME**BurnModel", "user:" + sUSER);
        // The user code must be one of two accepted values; this check runs last, after both
        // digest checks.
        if (!"49507".equals(sUSER) && !"29079".equals(sUSER)) {
            throw new Exception(context.getString(R.string.apk_warn1) + " （ user error ）");
        }

        return sAllFirmwareData;
    }

    /**
     * 写入文件
     * @throws Exception
     */
    public static void writeFirmwareFile( File file, String firmwareJson,  Context context) throws Exception {
        // Parsing runs before the stream is opened, so a package that fails any check throws
        // without creating or truncating the target file.
        String sAllFirmwareData = BurnProtocol.parseFirmwareJson(firmwareJson, context);
        FileOutputStream fos = new FileOutputStream(file);
        // Writes the text in the platform default charset; an existing file is overwritten, not
        // appended to.
        fos.write(sAllFirmwareData.getBytes());
        fos.close();
    }

    /**
     * 发送指令，并检测应答是否正常
     *
     * @param sCmd    指令内容
     * @param sResult 应答内容
     * @throws Exception
     */
    public static synchronized void checkEcho(String sCmd, String sResult) throws Exception {
        // Spaces are stripped so commands can be written as spaced hex pairs. The wait length is
        // half the hex length of sResult, e.g. "4000" waits for 2 bytes.
        String szCmd = sCmd.replace(" ", "");
        int iResLen = sResult.length() / 2;
        String sEcho = sendHexCommand(szCmd, iResLen);
        // With an empty sResult the wait length is 0, so writeAndReadHex returns after its first
        // read and the reply goes unchecked.
        if (sResult.length() == 0) {
            return;
        }
        // sEcho is uppercase hex with no spaces, so sResult must be written the same way to match.
        if (!sResult.equals(sEcho)) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
        }
    }

    /**
     * 发送指令，并检测应答是否正常
     *
     * @param sCmd    指令内容
     * @param iResLen 应答长度字段的字节数
     * @return 完整应答数据
     * @throws Exception
     */
    public static synchronized byte[] sendCommand(String sCmd, int iResLen) throws Exception {
        // iResLen is the size in bytes of the reply's length field, not of the whole reply; 0
        // makes the method a no-op that returns null.
        if (sCmd.length() == 0 || iResLen == 0) {
            return null;
        }
        ISerialPort cSerialPort = MyApplication.getInstance().getSerialPort();
        if (cSerialPort == null || !cSerialPort.getConnectionStatus()) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
        }
        byte[] bOut = StringUtils.StringToByteArray(sCmd);
        StringBuilder sbReceive = new StringBuilder();
        sbReceive.delete(0, sbReceive.length());
        byte[] szBuffer = new byte[1024];
        cSerialPort.read(szBuffer); // 清空接收缓冲
        // 验证指令应答正确性
        String sCheck1 = String.format("%02x", Integer.valueOf(sCmd.substring(0, 2), 16) + 0x10)
                .toUpperCase();
        // A valid reply starts with the command's first byte plus 0x10 (sCheck1), so a command
        // starting 30 expects a reply starting 40.
        iResLen += 1; // 应答头1字节加长度字段
        // 发送指令
        cSerialPort.write(bOut);
        // The header buffer holds iResLen bytes, so each read in the first loop takes at most that
        // many.
        byte[] temp = new byte[iResLen];
        int len = 0;
        int tries = 0;
        // 接收数据
        for (tries = 0; tries < 100; tries++) {
            len = cSerialPort.read(temp);
            for (int i = 0; i < len; i++) {
                sbReceive.append(
                        String.format("%02x", Integer.valueOf(temp[i] & 0xff)).toUpperCase());
            }
            // Once the header is in, the length field is the hex after the first byte: with
            // iResLen 1 (now 2) and header 40 05, substring(2, 4) is "05" and 5 payload bytes are
            // expected. A wrong first byte fails at once instead of waiting.
            if (sbReceive.length() / 2 >= iResLen) {
                // 判断接收指令正确性
                if (sCheck1.equals(sbReceive.substring(0, 2))) {
                    // 读取实际返回长度
                    len = Integer.parseInt(sbReceive.substring(2, 2 + iResLen * 2 - 2), 16);
                } else {
                    throw new Exception(
                            MyApplication.getAppContext().getString(R.string.comm_error));
                }
                break;
            } else {
                Thread.sleep(10);
                // The 100th short read ends the wait with comm_error, after roughly a second of 10
                // ms pauses.
                if (tries == 99) {
                    throw new Exception(
                            MyApplication.getAppContext().getString(R.string.comm_error));
                }
            }
        }
        // 接收数据
        temp = new byte[len + 1];
        // The second buffer is len + 1 bytes, the payload plus its trailing checksum, and the loop
        // ends once that many bytes have arrived after the header.
        for (tries = 0; tries < 100; tries++) {
            len = cSerialPort.read(temp);
            for (int i = 0; i < len; i++) {
                sbReceive.append(
                        String.format("%02x", Integer.valueOf(temp[i] & 0xff)).toUpperCase());
            }
            if (sbReceive.length() / 2 - iResLen >= temp.length) {
                break;
            }
            Thread.sleep(10);
            if (tries == 99) {
                throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
            }
        }
        // 判断接收指令正确性
        int checksum = calcChecksum(StringUtils.StringToByteArray(
                sbReceive.toString().substring(0, sbReceive.length() - 2)));
        // The last byte must equal calcChecksum of every byte before it, header included; a
        // mismatch raises bcc_error rather than comm_error. The returned array is the whole frame:
        // header, payload and checksum.
        if (checksum != StringUtils.StringToByteArray(
                sbReceive.toString().substring(sbReceive.length() - 2, sbReceive.length()))[0]) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.bcc_error));
        }
        return StringUtils.StringToByteArray(sbReceive.toString());
    }

    /**
     * Hashes the default-charset bytes of src and returns hex; any exception, such as a missing
     * algorithm, yields an empty string instead of being thrown.
     */
    private static String md5Hex(String src) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            return StringUtils.bytesToHexString(digest.digest(src.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 发送指令，并等待应答
     *
     * @param sHex16  发送内容，hex格式
     * @param iResLen 接收数据长度
     * @return 如果发生异常则抛出Exception
     */
    public static synchronized String sendHexCommand(String sHex16, int iResLen) throws Exception {
        // Each pair of hex digits becomes one byte; with an odd length the last digit is ignored,
        // and a non-hex pair throws NumberFormatException.
        if (sHex16 == null || sHex16.equals("")) return null;
        int len = sHex16.length() / 2;
        byte[] bBuffer = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = i * 2;
            bBuffer[i] = (byte) (Integer.parseInt(sHex16.substring(offset, offset + 2), 16) & 0xff);
        }
        return writeAndReadHex(bBuffer, iResLen);
    }

    public static void checkResponseCode(byte iRespCode, byte[] szCmd) throws Exception {
        // Sends the bytes as hex and waits for one reply byte; only the reply's first byte is
        // compared with iRespCode, and any other value raises error_info.
        String szRaw = sendHexCommand(StringUtils.ByteArrayToString(szCmd), 1);
        byte[] srcRaw = StringUtils.StringToByteArray(szRaw);
        if (srcRaw == null || srcRaw[0] != iRespCode) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.error_info));
        }
    }


    /**
     * 写入并读取数据
     */
    public static String writeAndReadHex(byte[] bBuffer, int iResLen) throws Exception {
        // Not synchronized itself; when reached through sendHexCommand it runs under that method's
        // class lock.
        if (bBuffer == null || bBuffer.length == 0) {
            return null;
        }
        ISerialPort cSerialPort = MyApplication.getInstance().getSerialPort();
        if (cSerialPort == null || !cSerialPort.getConnectionStatus()) {
            throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
        }
        StringBuilder sb = new StringBuilder("");
        byte[] szBuffer = new byte[1024];
        cSerialPort.read(szBuffer); // 清空接收缓冲
        Thread.sleep(10);
        //发送指令
        cSerialPort.write(bBuffer);
        // Reads are capped at iResLen bytes each, and the loop stops once the collected hex holds
        // at least iResLen bytes; with iResLen 0 it stops after the first read.
        szBuffer = new byte[iResLen];
        for (int i = 0; i < 100; i++) {
            int len = cSerialPort.read(szBuffer);
            for (int j = 0; j < len; j++) {
                sb.append(String.format("%02x", Integer.valueOf(szBuffer[j] & 0xff)).toUpperCase());
            }
            if (sb.length() / 2 >= iResLen) {
                break;
            } else {
                Thread.sleep(10);
                if (i == 99) {
                    throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error));
                }
            }
        }
        // The result is uppercase hex with two characters per byte, so its length is twice the
        // number of bytes received.
        return sb.toString();
    }


}

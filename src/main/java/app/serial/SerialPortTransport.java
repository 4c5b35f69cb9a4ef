/*
 * Sends a prebuilt command frame over the application's serial port and collects the device's
 * reply as uppercase hex text. sendAndRead and sendAndWrite share one pattern: drain stale input,
 * write the frame, then poll reads until a normal or error reply header and its full length
 * arrive. They then check the trailing CRC with crcHexString and retry up to three times. Both are
 * static synchronized, so calls through either method are serialized on the class, and failures
 * become Exceptions whose text reflects the last attempt's state.
 */
package app.serial;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

/**
 * 串口传输处理
 */
public  abstract class  SerialPortTransport {
  /**
   * This is the same CRC-16 as in FrameBuilder, but it covers every byte it is given; callers pass
   * the reply without its CRC.
   */
  private static int crc16(byte[] bytes) {
    int i = -1, j, argCRCHalf, CRC_REG_INIT = 0xFFFF;
    char wCPoly = 0xA001;
    int argCRC = CRC_REG_INIT;
    for(j=0;j<bytes.length;j++){
      //异或低字节
      argCRC ^= bytes[j] & 0xFF;
      for(i=0;i<8;i++){
        //最后一个移出位
        argCRCHalf = argCRC;
        argCRC >>=1;
        if(1 == (argCRCHalf&1)){
          argCRC ^= wCPoly;
        }
      }
    }
    return argCRC;
  }
    /**
     * 转换成16进制字符串
     * @param bytes 字节数组
     * @param start 起始位置
     * @param end 结束位置
     * @return 16进制字符串
     */
    private static String toHexString(byte[] bytes, int start, int end)
    {
        // Hex-encodes bytes[start..end] inclusive, two uppercase digits per byte, with a leading
        // zero below 0x10 (0x0A gives "0A"). It returns null when start is negative, end is past
        // the array, or end is before start.
        String strData;
        int i, j;


        j = -1;
        if (start < 0 || end > bytes.length - 1)
            return null;
        j = end - start + 1;
        if (j <= 0)
            return null;
        StringBuilder sb;
        sb = new StringBuilder();
        for (i = 0; i < j; i++)
        {
            if ((bytes[i+start] & 0xFF) < 0x10)
            {
                sb.append("0");
                sb.append(Long.toString((bytes[i+start] & 0xFF), 16).toUpperCase());
            }
            else
            {
                sb.append(Long.toString((bytes[i+start] & 0xFF), 16).toUpperCase());
            }
        }
        strData = sb.toString();
        return strData;
    }

    /**
     * Formats the CRC as four uppercase hex digits in wire order, low byte first, so CRC 0x1234
     * yields "3412". This can be compared directly with the last four characters of a received
     * frame.
     */
    private static String crcHexString(byte[] bytes) {
      if(null==bytes) return null;
      String hex = String.format("%04x", Integer.valueOf(crc16(bytes))).toUpperCase();
      // 低字节在前
      return hex.substring(2,4)+hex.substring(0,2);
    }

    /**
     * Parses pairs of hex digits into bytes; an odd trailing digit is ignored because len is the
     * halved length, and null or empty input gives null.
     */
    private static byte[] hexStringToBytes(String s) {
      int len;
      if(s==null||s.isEmpty()) return null;
      len = s.length()/2;
      byte[] bytes = new byte[len];
      for(int i=0;i<len;i++)
      {
          bytes[i] = (byte)(Integer.parseInt(s.substring(2*i, 2*i+2), 16) & 0xFF);
      }
      return bytes;
    }
    /**
     * 发送读取指令并接收回应
     * @param bWrite 写入数据
     * @param count 读出项数
     * @return 回应的字符串
     */
    public static synchronized String sendAndRead(byte[] bWrite, int count, int rowAddr) throws Exception {
      // An empty frame or a negative count yields null without touching the port.
      if (0 == bWrite.length || count < 0) {
        return null;
      }
      ISerialPort c;
      // The port must exist and report itself connected before anything is sent.
      if( null==(c = MyApplication.getInstance().getSerialPort())|| !c.getConnectionStatus()){
        throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error)); //通訊錯誤！
      }
      String sRev = "";
      StringBuilder sb = new StringBuilder();
      // Each item is two data bytes. For example, count 3 gives dataLen 6, frameLen 11 and the
      // header "FF0306", and a full reply is 22 hex characters.
      int dataLen = count * 2;
      // FF + 命令码 + 长度 + 数据 + CRC16
      int frameLen = dataLen + 5;
      String asReadCode = "FF03" + String.format("%02X", dataLen & 0xFF);
      // These are exception replies the device may send instead; each is five bytes long and is
      // recognised by its first three bytes.
      String [][] sError = {
                            {"FF8302", "地址错误：参数的地址驱动器无法辨识。"},
                            {"FF8310", "传输超时。"}
                            };
      // iState tracks the outcome: 1 is a complete frame, -1 means no header was seen, -2 means a
      // header was seen but the frame is incomplete, -3 is a CRC mismatch and 0 means nothing was
      // received. The last attempt's value decides the thrown message.
      int iupdown = 0, iLastCnt = 0, iLastTry = 0,
          iErrorReply = 0, iErrorIndex = 0, iState = 0, miLen = 0;

      try {
          while (iupdown < 3) {
              sb.delete(0, sb.length()); //清除接受
              // 先清空接收区，以免残留数据影响回应接收
              c.read(new byte[1024]);
              c.write(bWrite);

              Thread.sleep(2);

              // miNo is the number of bytes the next read asks for; it starts at the full frame
              // length and shrinks to the remainder once a header is found.
              int miNo = frameLen;
              int cnt = 0;
              int iHeadFound = 0;
              int iPos = 0;
              iErrorReply = 0;
              iErrorIndex = 0;
              iState = 0;

              // Each attempt allows at most 150 polls, each after a 2 ms sleep; empty reads also
              // count, so a silent device ends the attempt.
              while (cnt < 150) {
                  Thread.sleep(2);
                  byte[] b = new byte[miNo];
                  int br = c.read(b);
                  if (br <= 0 ) {
                    iLastCnt = cnt++;
                    continue;
                  }
                  String sPart = toHexString(b, 0, br-1);
                  if(null==sPart) { iLastCnt = cnt++; continue;}
                  sb.append(sPart.toUpperCase());
                  if (iHeadFound == 0) { // 查找回应开头
                    // The header is searched for in the whole accumulated text each time, so a
                    // header split across reads is still found; iPos is a character offset into
                    // sb.
                    iPos = sb.toString().indexOf(asReadCode);
                    if (iPos < 0) {
                      for (iErrorIndex = 0; iErrorIndex < 2; iErrorIndex++) {
                        iPos = sb.toString().indexOf(sError[iErrorIndex][0]);
                        if (iPos < 0) {
                          iState = -1;
                          continue;
                        }
                        // 错误回应共5字节
                        miLen = 10;
                        if (sb.length() - iPos >= miLen) {
                          miNo = 0;
                          iState = 1;
                        } else {
                          // This is the remaining byte count of the 5-byte error reply; for
                          // example, 6 characters already held after iPos gives 5 - 3 = 2.
                          miNo = 5 - (sb.length() - iPos)/2;
                          iState = -2;
                        }
                        iHeadFound = 1;
                        iErrorReply = 1;
                        break;
                      }
                    } else {
                      // A full reply is frameLen*2 characters. If it is short, only the remainder
                      // is requested; for example, frameLen 11 with 8 characters held asks for 11
                      // - 4 = 7 bytes.
                      miLen = frameLen*2;
                      if (sb.length() - iPos >= miLen) {
                        iState = 1;
                      } else {
                        // 尚未完整接收回应
                        miNo = frameLen - (sb.length() - iPos) / 2;
                        iState = -2;
                        iHeadFound = 1;
                      }
                    }
                    if (iState == 1)
                      break;
                  } else if (br < miNo) { // 继续读取剩余字节
                    // After the header is found, a short read only lowers the remaining count,
                    // while a read of at least miNo bytes counts as completing the frame.
                    miNo -= br;
                    iState = -2;
                  } else {
                    iState = 1;
                    break;
                  }
                  iLastCnt = cnt++;
              } // while
              // If nothing at all was received, state 0 overrides any other state.
              if (sb.length() == 0)
                iState = 0; // time out
              if (iState != 1) {
                sRev = "";
              } else {
                // Exactly miLen characters starting at the header are kept, dropping anything
                // before or after. The CRC over all but the last four characters must equal those
                // four; otherwise the attempt counts as -3 and the frame is resent.
                sRev = sb.substring(iPos, iPos + miLen);
                if (crcHexString(hexStringToBytes(sRev.substring(0, sRev.length() - 4)))
                        .compareTo(sRev.substring(sRev.length() - 4)) == 0) {
                  break;
                }
                iState = -3; // CRC错误
              }
              iLastTry = iupdown++;
          }
          // Logs the last recorded poll counter and attempt counter.
          LogModel.i("##PMDRRS232", "n:" + iLastCnt + ",w:" + iLastTry);
      } catch (Exception e) {
        // Port I/O and sleep failures, including interruption, are rethrown as a plain Exception
        // carrying only the original's toString text.
        throw new Exception(e.toString());
      }
      // Only the final attempt's state is reported, and the "read" prefix marks it as a read
      // failure.
      if (iState != 1) {
        String retCode = "read";
        switch (iState) {
        case -3:
          retCode += MyApplication.getAppContext().getString(R.string.comm_error03);
          break;
        case -2:
          retCode += MyApplication.getAppContext().getString(R.string.comm_error02);
          break;
        case -1:
          retCode += MyApplication.getAppContext().getString(R.string.comm_error01);
          break;
        case 0:
          retCode += MyApplication.getAppContext().getString(R.string.comm_error00);
          break;
        default:
          break;
        }
        throw new Exception(MyApplication.getAppContext().getString(R.string.board_error)
                + "（" + retCode + "）" + "\n" + MyApplication.getAppContext().getString(R.string.retry_later)); //通訊錯誤！
      }

      // A CRC-valid exception reply still fails, with its description, the sent frame and
      // everything received.
      if (iErrorReply != 0)
        throw new Exception(sError[iErrorIndex][1] + "\nR send:"+toHexString(bWrite, 0, bWrite.length - 1)+"\nreceive:"+sb);
      LogModel.i("##PMDRRS232", "R send:" + toHexString(bWrite, 0, bWrite.length - 1));
      LogModel.i("##PMDRRS232", "R receive:" + sRev);
      // The returned text is the whole reply frame, header and CRC included.
      return sRev.toUpperCase();
    }

    /**
     * 发送写入指令并接收回应
     *
     * @param bWrite 写入数据
     * @return 回应的字符串
     */
    public static synchronized String sendAndWrite(byte[] bWrite, int wAddr) throws Exception
    {
        // These are exception replies for a write, each recognised by its first three bytes as in
        // sendAndRead.
        String[][] sError = {
                {"FF8601", "数据内容值错误：数据内容值太大，不是驱动器所能辨识的内容值。"},
                {"FF8602", "地址错误：参数的地址驱动器无法辨识。"},
                {"FF8603", "密码锁定：参数不可改。"},
                {"FF8604", "参数于运转中不可改。"},
                {"FF8610", "传输超时。"}
        };

      // An empty frame yields null before the port is checked.
      if(bWrite.length==0) return null;
      ISerialPort c;
      if( null==(c = MyApplication.getInstance().getSerialPort())|| !c.getConnectionStatus()){
        throw new Exception(MyApplication.getAppContext().getString(R.string.comm_error)); //通訊錯誤！
      }
        String sRev = "";
        StringBuilder sb;
        sb = new StringBuilder();
        int iupdown = 0, iLastCnt = 0, iLastTry = 0,
            iErrorReply = 0, iErrorIndex = 0, iState = 0, miLen = 0;

        try {
            while (iupdown < 3) {
                sRev = "";
                sb.delete(0, sb.length());
                // 先清空接收区，以免残留数据影响回应接收
                c.read(new byte[1024]);
                c.write(bWrite);
                Thread.sleep(2);
                iState = 0;
                int iHeadFound = 0, iPos = 0;
                iErrorReply = 0;
                iErrorIndex = 0;
                // A normal write reply is 8 bytes, so the first read asks for 8 bytes.
                int miNo = 8;
                int cnt = 0;
                while (cnt < 150) {
                    Thread.sleep(2);
                    byte[] b = new byte[miNo];
                    int h = c.read(b);
                    if (h <= 0) {
                      iLastCnt = cnt++;
                      continue;
                    }
                    String sPart = toHexString(b, 0, h-1);
                    if(null==sPart) {iLastCnt = cnt++; continue;}
                    sb.append(sPart.toUpperCase());
                    if (iHeadFound == 0) { // 查找回应开头
                        // A normal reply only has to start with "FF06"; the rest of it is not
                        // compared with the sent frame, only CRC-checked.
                        iPos = sb.toString().indexOf("FF06");
                        if (iPos < 0) {
                          for (iErrorIndex = 0; iErrorIndex < 5; iErrorIndex++) {
                            iPos = sb.toString().indexOf(sError[iErrorIndex][0]);
                            if (iPos < 0) {
                              iState = -1;
                              continue;
                            }
                            // 错误回应共5字节
                            miLen = 10;
                            if (sb.length() - iPos >= miLen) {
                              miNo = 0;
                              iState = 1;
                            } else {
                              miNo = 5 - (sb.length() - iPos)/2;
                              iState = -2;
                            }
                            iHeadFound = 1;
                            iErrorReply = 1;
                            break;
                          }
                        } else {
                          // A full write reply is 16 characters. If it is short, for example with
                          // 6 characters held after iPos, 8 - 3 = 5 more bytes are requested.
                          miLen = 16;
                          if (sb.length() - iPos >= miLen) {
                            iState = 1;
                          } else {
                            // 尚未完整接收写入回应
                            miNo = 8 - (sb.length() - iPos) / 2;
                            iState = -2;
                            iHeadFound = 1;
                          }
                        }
                        if (iState == 1)
                          break;
                    } else if (h < miNo) { // 继续读取剩余字节
                        miNo -= h;
                        iState = -2;
                    } else {
                        iState = 1;
                        break;
                    }
                    iLastCnt = cnt++;
                }

                if (sb.length() == 0)
                    iState = 0; // time out
                // As in sendAndRead, a CRC mismatch sets -3 and the frame is resent.
                if (iState == 1) {
                    sRev = sb.substring(iPos, iPos + miLen);
                    if (crcHexString(hexStringToBytes(sRev.substring(0, sRev.length() - 4)))
                            .compareTo(sRev.substring(sRev.length() - 4)) == 0) {
                        break;
                    }
                    iState = -3; // CRC错误
                }
                iLastTry = iupdown++;
            }
            LogModel.i("##PMDRRS232", "n:" + iLastCnt + ",w:" + iLastTry);
        } catch (Exception e) {
            throw new Exception(e.toString());
        }

        // Failure messages follow sendAndRead, with the prefix "write ".
        if (iState != 1) {
          String retCode = "write ";
          switch (iState) {
            case -3:
              retCode += MyApplication.getAppContext().getString(R.string.comm_error03);
              break;
            case -2:
              retCode += MyApplication.getAppContext().getString(R.string.comm_error02);
              break;
            case -1:
              retCode += MyApplication.getAppContext().getString(R.string.comm_error01);
              break;
            case 0:
              retCode += MyApplication.getAppContext().getString(R.string.comm_error00);
              break;
            default:
              break;
          }
          throw new Exception(MyApplication.getAppContext().getString(R.string.board_error)
                  + "（" + retCode + "）" + "\n" + MyApplication.getAppContext().getString(R.string.retry_later)); //通訊錯誤！
        }
        // A CRC-valid exception reply throws with its description from sError, the sent frame and
        // the received text.
        if (iErrorReply != 0)
          throw new Exception(sError[iErrorIndex][1] + "\nW send:"+toHexString(bWrite, 0, bWrite.length - 1)+"\nreceive:"+sb);
        LogModel.i("##PMDRRS232", "W send:" + toHexString(bWrite, 0, bWrite.length - 1));
        LogModel.i("##PMDRRS232", "W receive:" + sRev);
        // Returns the full 16-character reply text.
        return sRev.toUpperCase();
    }
}

/*
 * Builds the 8-byte read (function 03) and write (function 06) command frames and passes each to
 * SerialPortTransport, returning its hex reply text. Both builders fill six bytes from their
 * arguments and leave two zero bytes at the end. crc16 covers the first six bytes, and its result
 * is stored low byte first in the last two.
 */
package app.serial;

/**
 * 串口指令组帧
 */
public  abstract class  FrameBuilder {
  // CRC16 不计最后两个校验字节
  private static int crc16(byte[] bytes) {
    // This is a reflected CRC-16 with initial value 0xFFFF and polynomial 0xA001. The loop stops
    // two bytes early so the frame's empty CRC slots are left out, and the result always fits in
    // 16 bits.
    int i = -1, j, argCRCHalf, CRC_REG_INIT = 0xFFFF;
    char wCPoly = 0xA001;
    int argCRC = CRC_REG_INIT;
    for(j=0;j<bytes.length-2;j++){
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
   * 读取暂存器指令: FF+03+两个字节地址+两个字节项数+两个字节CRC16校验值。
   * @param asMemAddr  暂存器地址（十六进制字符串）
   * @param asLength  读出项数
   * @return 返回十六進制字符串
   * @throws Exception 通讯失败或命令參數非法
   */
  public static String buildReadFrame(String asMemAddr, int asLength  , int asAddrVirtual) throws Exception {
    // The item count becomes four uppercase hex digits, split below into a high and a low byte;
    // for example, 10 gives "000A", which becomes 0x00 and 0x0A.
    String asCrcTem = String.format("%04X", Integer.valueOf(asLength));
    byte [] b = new byte[]{
        (byte) 0xFF,
        (byte) 0x03,
        (byte) (Integer.parseInt(asMemAddr.substring(0, 2),16)& 0xFF),
        (byte) (Integer.parseInt(asMemAddr.substring(2, 4),16)& 0xFF),
        (byte) (Integer.parseInt(asCrcTem.substring(0, 2), 16)&0xFF),
        (byte) (Integer.parseInt(asCrcTem.substring(2, 4), 16)&0xFF),
        (byte) 0,
        (byte) 0
    };
    int crc=crc16(b);
    asCrcTem =  String.format("%04x", crc);
    // The CRC text always has four digits because the value is at most 0xFFFF. For example, 0x1234
    // puts 0x34 in b[6] and 0x12 in b[7], low byte first.
    b[6] = (byte) (Integer.parseInt(asCrcTem.substring(2, 4), 16)&0xFF);
    b[7] = (byte) (Integer.parseInt(asCrcTem.substring(0, 2), 16)&0xFF);

    return SerialPortTransport.sendAndRead(b, asLength, asAddrVirtual);
  }

  /**
   * 写入暂存器指令: FF+06+两个字节地址+两个字节内容值+两个字节CRC16校验值。
   *
   * @param asMemAddr  暂存器地址（十六进制字符串）
   * @param asValue 暂存器新内容值（十六进制字符串）
   * @return 返回十六進制字符串
   * @throws Exception 通讯失败或命令參數非法
   */
  public static String buildWriteFrame(String asMemAddr, String asValue, int asAddrVirtual) throws Exception {
    byte [] b = new byte[]{
        (byte) 0xFF,
        (byte) 0x06,
        (byte) (Integer.parseInt(asMemAddr.substring(0, 2),16)& 0xFF),
        (byte) (Integer.parseInt(asMemAddr.substring(2, 4),16)& 0xFF),
        (byte) (Integer.parseInt(asValue.substring(0, 2), 16)&0xFF),
        (byte) (Integer.parseInt(asValue.substring(2, 4), 16)&0xFF),
        (byte) 0,
        (byte) 0
    };
    int nCRC = crc16(b);

    // asValue is reused to hold the CRC text, which is stored low byte first as in buildReadFrame.
    asValue =  String.format("%04x", nCRC);
    b[6] = (byte) (Integer.parseInt(asValue.substring(2, 4),16)& 0xFF);
    b[7] = (byte) (Integer.parseInt(asValue.substring(0, 2),16)& 0xFF);
    return SerialPortTransport.sendAndWrite(b, asAddrVirtual);
  }

}

/*
 * Builds the 8-byte Modbus-style request frames for reading and writing board registers and passes
 * them to SerialFrame, which sends them and returns the checked reply as hex. Each frame starts
 * with station byte 0xFF and a function code (0x03 read, 0x06 write). It carries a two-byte
 * address and a two-byte count or value, both parsed from hex strings, and ends with a CRC-16
 * computed over the first six bytes.
 */
package board;

public abstract class BoardProtocol {
    // 循环冗余校验(CRC) 计算

    /**
     * 多项式 CRC-16（x^16+x^15+x^2+1），不计最后两个字节
     *
     * @param data HEX帧
     * @return int CRC校验码
     */
    private static int crc16(byte[] data) {
        // The last two bytes are skipped because they are the CRC slots this result is written
        // into, so the CRC does not depend on what they held before.
        int n = data.length - 2;
        int i, j;
        int crc = 0xFFFF;
        for (i = 0; i < n; i++) {
            crc ^= (data[i] & 0xFF);
            for (j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    // Reflected form of the polynomial: shifting right and XORing 0xA001 takes
                    // each byte least significant bit first.
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = (crc >> 1);
                }
            }
        }
        return crc;
    }

    /**
     * 读寄存器帧
     *
     * @param addressStr 寄存器首地址（固定为两字节）
     * @param readCount  读个数
     * @return 回复报文的十六进制字符串
     */
    public static String readRegisters(String addressStr, int readCount, int responseLength, int ReadOption) throws Exception {
        // More than 16 registers are refused before any frame is built.
        if (readCount > 16) {
            throw new Exception("读取个数超出限制范围！");
        }

        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0xFF;
        sendData[1] = 0x03;
        // addressStr needs at least four hex digits: the first two become the high byte and the
        // next two the low byte, e.g. "1A2B" gives 0x1A, 0x2B.
        sendData[2] = (byte) (Integer.parseInt(addressStr.substring(0, 2), 16) & 0xFF);
        sendData[3] = (byte) (Integer.parseInt(addressStr.substring(2, 4), 16) & 0xFF);

        // 地址以0开头且选项为0时，帧中的个数加0x90
        int count = readCount;
        // Only the leading hex digit is tested, so an address "0000" to "0FFF" read with option 0
        // sends readCount + 0x90 (2 becomes 0x92), while SerialFrame still gets the plain
        // readCount to size the reply.
        if (addressStr.substring(0, 1).equals("0") && ReadOption == 0)
            count += 0x90;

        String hexCount = String.format("%04X", count);

        sendData[4] = (byte) (Integer.parseInt(hexCount.substring(0, 2), 16) & 0xFF);
        sendData[5] = (byte) (Integer.parseInt(hexCount.substring(2, 4), 16) & 0xFF);
        String strCRC = String.format("%04X", crc16(sendData));
        // The CRC goes low byte first: 0x1234 is sent as 0x34 then 0x12.
        sendData[6] = (byte) (Integer.parseInt(strCRC.substring(2, 4), 16) & 0xFF);
        sendData[7] = (byte) (Integer.parseInt(strCRC.substring(0, 2), 16) & 0xFF);
        return SerialFrame.readFrame(sendData, readCount, responseLength);
    }

    /**
     * 写寄存器帧
     *
     * @param addressStr 寄存器首地址
     * @param valueStr   值字符串
     * @return 回复报文的十六进制字符串
     */
    public static String writeRegister(String addressStr, String valueStr, int responseLength) throws Exception {
        byte[] sendData = new byte[8];
        sendData[0] = (byte) 0xFF;
        sendData[1] = 0x06;
        sendData[2] = (byte) (Integer.parseInt(addressStr.substring(0, 2), 16) & 0xFF);
        sendData[3] = (byte) (Integer.parseInt(addressStr.substring(2, 4), 16) & 0xFF);
        sendData[4] = (byte) (Integer.parseInt(valueStr.substring(0, 2), 16) & 0xFF);
        sendData[5] = (byte) (Integer.parseInt(valueStr.substring(2, 4), 16) & 0xFF);
        String strCRC = String.format("%04x", crc16(sendData));
        sendData[6] = (byte) (Integer.parseInt(strCRC.substring(2, 4), 16) & 0xFF);
        sendData[7] = (byte) (Integer.parseInt(strCRC.substring(0, 2), 16) & 0xFF);

        return SerialFrame.transmit(sendData, responseLength);
    }
}

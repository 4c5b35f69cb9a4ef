/*
 * Builds read and write frames for two-byte hex addresses and exchanges them through
 * FrameTransceiver.transceive. Every frame has the layout lead byte 0x01, command (0x01 read, 0x02
 * write), address high and low, length high and low, data bytes, then an XOR checksum of all the
 * preceding bytes. Reads return only the data part of the reply as hex. Writes return the reply's
 * checksum byte as hex. A write to an address whose first hex digit is 2 is preceded by
 * readStatus.
 */
package com.garrilin.smart.rw.protocol;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.ytsmartopen.R;

public abstract class EntFrame {

    /**
     * 从指定地址读固定长度数据
     *
     * @param adStr
     *            String 地址 | Address
     * @param size
     *            整数 数据长度 | Data length
     * @return String ECU 返回的数据串 | Data read from address
     */
    public static String buildReadFrame(String adStr, int size, int commQuality) throws Exception {
        // Example: adStr "1234" and size 4 give 01 01 12 34 00 04 22, where 22 is
        // 01^01^12^34^00^04.
        byte[] send = new byte[7];
        byte value8 = (byte) 0x00;
        int i = 0;
        String sizeStr = String.format("%04X", size);

        send[i++] = 0x01;
        send[i++] = 0x01;

        // Address
        // A1 A2
        value8 = (byte) (Integer.parseInt(adStr.substring(0, 2), 16) & 0xFF);
        send[i++] = value8;
        value8 = (byte) (Integer.parseInt(adStr.substring(2, 4), 16) & 0xFF);
        send[i++] = value8;

        // Data Length
        // P3 P4
        value8 = (byte) (Integer.parseInt(sizeStr.substring(0, 2), 16) & 0xFF);
        send[i++] = value8;
        value8 = (byte) (Integer.parseInt(sizeStr.substring(2, 4), 16) & 0xFF);
        send[i++] = value8;

        // send[6] is still 0 when the checksum is taken, so XORing it in changes nothing.
        send[i] = checksum(send);

        // The reply comes back as uppercase hex of size+7 bytes, starting with the echoed 6-byte
        // header.
        String readLine = FrameTransceiver.transceive(send, size);

        // Skips the 12 hex characters of the header and drops the trailing checksum. With size 4
        // this takes characters 12 to 19.
        return readLine.substring(12, 12 + size * 2);
    }

    /**
     * Plain XOR of every byte; the masks do not change the result.
     */
    private static byte checksum(byte[] orderByte) {
        byte value8;
        byte checksum = 0;
        for (byte b : orderByte) {
            value8 = (byte) ((checksum ^ (b & 0xff)) & 0xff);
            checksum = value8;
        }
        return checksum;
    }

    /**
     * dataStr must hold at least 2×dataSize hex characters. The lowercase sizeStr parses the same
     * way as uppercase.
     */
    public static String writeFrame(String adStr, int dataSize, String dataStr, int commQuality) throws Exception {
        int i = 0;
        byte[] send = new byte[dataSize + 7];
        byte value8 = (byte) 0x00;
        String sizeStr = String.format("%04x", dataSize);

        // Runs before the frame is built, so the status exchange completes on the port before this
        // write is sent.
        prepareIfNeeded(adStr);

        send[i++] = 0x01;
        send[i++] = 0x02;

        // Address
        value8 = (byte) (Integer.parseInt(adStr.substring(0, 2), 16) & 0xFF);
        send[i++] = value8;
        value8 = (byte) (Integer.parseInt(adStr.substring(2, 4), 16) & 0xFF);
        send[i++] = value8;

        // Length
        value8 = (byte) (Integer.parseInt(sizeStr.substring(0, 2), 16) & 0xFF);
        send[i++] = value8;
        value8 = (byte) (Integer.parseInt(sizeStr.substring(2, 4), 16) & 0xFF);
        send[i++] = value8;

        for (int j = 0; j < dataSize; j++) {
            value8 = (byte) (Integer.parseInt(dataStr.substring(j * 2, j * 2 + 2), 16) & 0xFF);
            send[i++] = value8;
        }

        send[i] = checksum(send);

        // A dataSize of 0 makes transceive expect a 7-byte acknowledgement, which is 14 hex
        // characters.
        String readLine = FrameTransceiver.transceive(send, 0);
        if (readLine.length() == 0)
            throw new Exception(MyApplication.getAppContext().getString(R.string.ent_comm_error));
        else if (readLine.length() == 14) {
            // Characters 12 and 13 of the 14 are the acknowledgement's own checksum byte.
            String maybeChecksum = readLine.substring(12, 14);
            return maybeChecksum;
        }
        throw new Exception(MyApplication.getAppContext().getString(R.string.ent_comm_error));
    }

    /**
     * Only the first hex digit is tested, so addresses 2000 to 2FFF trigger readStatus.
     */
    private static void prepareIfNeeded(String addressHex) throws Exception {
        if ("2".equals(addressHex.substring(0, 1))) {
            readStatus();
        }
    }

    /**
     * Reads 2 bytes at FFBC and treats each byte as a character to choose between two target
     * addresses. It then writes the fixed 3-byte payload AA55A0 there with length 0003 and returns
     * the acknowledgement's checksum hex, as writeFrame does.
     */
    public static String readStatus() throws Exception {
        String firstRead = buildReadFrame("FFBC", 2, 80);
        String firstChar = String.valueOf((char) Integer.parseInt(firstRead.substring(0, 2), 16));
        String secondChar = String.valueOf((char) Integer.parseInt(firstRead.substring(2, 4), 16));
        String addressHex;
        // compareTo on one-character strings compares char codes, so a second character of "7",
        // "9" or "A" passes and "6" fails.
        if ("B".equals(firstChar) && "7".compareTo(secondChar) <= 0) {
            addressHex = "CA4D";
        } else {
            addressHex = "CA37";
        }

        byte[] send = new byte[3 + 7];
        byte value8 = (byte) 0x00;
        String payloadHex = "AA55A0";
        // 6 hex characters give 3 bytes, so sizeStr is "0003".
        String sizeStr = String.format("%04x", payloadHex.length() / 2);
        int i = 0;

        send[i++] = 0x01;
        send[i++] = 0x02;

        // Address
        value8 = (byte) (Integer.parseInt(addressHex.substring(0, 2), 16) & 0xFF);
        send[i++] = value8;
        value8 = (byte) (Integer.parseInt(addressHex.substring(2, 4), 16) & 0xFF);
        send[i++] = value8;

        // Length
        value8 = (byte) (Integer.parseInt(sizeStr.substring(0, 2), 16) & 0xFF);
        send[i++] = value8;
        value8 = (byte) (Integer.parseInt(sizeStr.substring(2, 4), 16) & 0xFF);
        send[i++] = value8;

        for (int j = 0; j < payloadHex.length() / 2; j++) {
            value8 = (byte) (Integer.parseInt(payloadHex.substring(j * 2, j * 2 + 2), 16) & 0xFF);
            send[i++] = value8;
        }

        send[i] = checksum(send);

        String readLine = FrameTransceiver.transceive(send, 0);
        if (readLine.length() == 0)
            throw new Exception(MyApplication.getAppContext().getString(R.string.ent_comm_error));
        else if (readLine.length() == 14) {
            String maybeChecksum = readLine.substring(12, 14);
            return maybeChecksum;
        }
        throw new Exception(MyApplication.getAppContext().getString(R.string.ent_comm_error));
    }

}

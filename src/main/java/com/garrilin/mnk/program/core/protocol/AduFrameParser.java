/*
 * Builds reply frames from byte chunks that arrive in pieces, using the function code and the byte
 * after it to work out the expected frame length. Once that many bytes are buffered it checks the
 * CRC, wraps them in a ProgramAdu and empties the buffer. The static helpers read the exception
 * status, address and data out of a parsed ProgramAdu and check whether a reply fits its request.
 */
package com.garrilin.mnk.program.core.protocol;

import com.common.base.util.ByteArrayUtil;
import com.garrilin.mnk.program.tools.ByteUtil2;
import com.garrilin.mnk.program.tools.CrcUtil;

import java.util.ArrayList;
import java.util.List;

public class AduFrameParser {

    /**
     * Raw list of boxed bytes with package access, so AduCmdReceiver can clear it; append creates
     * it on first use.
     */
    List buffer;

    public static int getStatus(ProgramAdu adu) {
        assert AduFrameParser.isException(adu);
        // With subData starting at frame byte 2, an exception frame has 0x80 at subData[0] and its
        // status at subData[3], which is frame byte 5; a 0xC5 frame keeps its status in its first
        // payload byte.
        int status = adu.funcCode == 0x00C5 ? adu.subData[0] : adu.subData[3];
        return status & 0xff;
    }

    public ProgramAdu parse(byte[] data) {
        append(data);

        // Four bytes are the least that covers the function code at index 1 and the length field
        // at indexes 2 and 3.
        if (buffer.size() < 4) {
            return null;
        }
        int funcCode = ((byte) buffer.get(1)) & 0xff;
        int length;

        if ((((byte) buffer.get(2)) & 0xff) == 0x80) { // exception
            length = 8;
        } else {
            switch (funcCode) {
                case 0x06:
                case 0x45:
                    // Byte 2 is a data count: a count of 4 gives 5 + 4 = 9 bytes, made of station,
                    // code, count, four data bytes and two CRC bytes.
                    length = 5 + (((byte) buffer.get(2)) & 0xff);
                    break;

                case 0x03:
                    // Indexes 2 and 3 hold a big-endian count: 0x0004 gives 6 + 4 = 10 bytes, made
                    // of station, code, two count bytes, four data bytes and two CRC bytes.
                    length = 6 + ByteUtil2.bytesToInt(toByteArray(buffer.subList(2, 4)), true);
                    break;

                case 0x63:
                case 0x64:
                case 0x65:
                case 0x66:
                case 0x67:
                case 0x68:
                case 0x69:
                case 0x73:
                case 0x70:
                    length = 8;
                    break;

                case 0xC5:
                    length = 5;
                    break;

                case 0x62:
                    length = 20;
                    break;


                // An unknown function code throws away everything buffered so far.
                default: {
                    buffer.clear();
                    return null;
                }
            }
        }


        // The buffer is kept so the next chunk can complete the frame.
        if (buffer.size() < length) {
            return null;
        }

        List extraData = buffer.subList(0, length);

        if (!checkCrc(extraData)) {
            return null;
        }

        ProgramAdu adu = ProgramAdu.from(toByteArray(extraData));
        // Clears the whole buffer, including any bytes that came after this frame.
        buffer.clear();

        return adu;
    }

    public static boolean isException(ProgramAdu adu) {
        // A 0xC5 reply is always treated as an exception, so AduCmdReceiver passes it to
        // onExceptionReceived with status subData[0].
        if (adu.funcCode == 0x00C5) { // special function
            return true;
        }
        return (adu.subData[0] & 0xff) == 0x80;
    }


    private void append(byte[] bytes) {
        if (buffer == null) {
            buffer = new ArrayList();
        }

        for (byte b : bytes) {
            buffer.add(b);
        }
    }

    public static boolean matches(ProgramAdu aduCmd, ProgramAdu reply) {

        int funcCode = aduCmd.funcCode;

        // not match
        if (funcCode != reply.funcCode &&
                (funcCode | 0x80) != reply.funcCode) {
            return false;
        }

        switch (funcCode) {
            case 0x03: // reply byte count must be twice the requested register count
                // A 0x03 request must carry a 2-byte address and a 2-byte count, and the reply
                // must hold at least its 2-byte count.
                if (aduCmd.subData.length != 4 ||
                        reply.subData.length < 2) {
                    return false;
                }
                if (isException(reply)) {
                    return true;
                }

                // A request for 3 registers only matches a reply whose count field is 6.
                return (ByteUtil2.bytesToInt(ByteArrayUtil.copyOfRange(aduCmd.subData, 2, 4), true)) * 2
                        == ByteUtil2.bytesToInt(ByteArrayUtil.copyOfRange(reply.subData, 0, 2), true);
            default:
                return true;
        }
    }

    private boolean checkCrc(List response) {
        int crcStart = response.size() - 2;
        // The CRC is stored low byte first, so it is read with isBigEndian false; toByteArray
        // builds a new array, so the reversal inside bytesToInt leaves the buffer alone.
        int respCrcInt = ByteUtil2.bytesToInt(toByteArray(response.subList(crcStart, response.size())), false);
        int calcCrc = CrcUtil.crc16(toByteArray(response), crcStart); // length does not include crc

        return calcCrc == respCrcInt;
    }


    private byte[] toByteArray(List response) {
        byte[] bytes = new byte[response.size()];
        for (int i = 0; i < response.size(); i++) {
            bytes[i] = (byte) response.get(i);
        }
        return bytes;
    }


    public static int getAddress(ProgramAdu adu) {
        // For 0x45 the address sits in subData[1..2]; for other codes it sits in subData[2..3],
        // both big-endian.
        return adu.funcCode == 0x45 ? ((adu.subData[1] & 0xff) << 8) + (adu.subData[2] & 0xff) :
                ((adu.subData[2] & 0xff) << 8) + (adu.subData[3] & 0xff);
    }

    public static byte[] getData(ProgramAdu adu) {
        // 0x45 data follows its first byte, 0x62 data is the whole payload, and every other code
        // skips two bytes.
        if (adu.funcCode == 0x45) {
            return ByteArrayUtil.copyOfRange(adu.subData, 1, adu.subData.length);
        } else if (adu.funcCode == 0x62) {
            return adu.subData;
        } else {
            return ByteArrayUtil.copyOfRange(adu.subData, 2, adu.subData.length);
        }
    }
}

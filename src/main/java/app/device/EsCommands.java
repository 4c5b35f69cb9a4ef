/*
 * Wraps RwCommands reads and writes at fixed addresses. The three sendCommand methods write a
 * value to 2000, two readers decode page contents to upper-case text with zero entries shown as *,
 * and sendData writes a string's characters one per word from 0036 upward.
 */
package app.device;

import board.RwCommands;
import com.garrilin.smart.utils.LogModel;

import java.util.HashMap;
import java.util.Map;

public abstract class EsCommands {
    public static void sendCommand2() throws Exception {
        RwCommands.writeValue("2000", "0002");
    }

    public static void sendCommand3() throws Exception {
        RwCommands.writeValue("2000", "0003");
    }

    public static void sendCommand1() throws Exception {
        RwCommands.writeValue("2000", "0001");
    }

    /**
     * Reads page 2508 with count 6. The first eight bytes become upper-case text under name, and
     * hex characters 16 to 24 (bytes 8 to 11) go under data.
     */
    public static Map readSensorData() throws Exception {
        Map map = new HashMap();
        String data = RwCommands.readPage("2508", 6);
        StringBuilder sbMfgDate = new StringBuilder();
        for (int j = 0; j < 8; j++) {
            int r = j * 2;
            String aChar = data.substring(r, r + 2);
            if ("00".equals(aChar)) {
                sbMfgDate.append("*");
            } else {
                sbMfgDate.append((char) Integer.parseInt(aChar, 16));
            }
        }
        StringBuilder mfgData = new StringBuilder(sbMfgDate.toString().toUpperCase());
        LogModel.i("YT**EsModel", mfgData.toString());
        map.put("name", mfgData.toString().toUpperCase());
        map.put("data", data.substring(16, 24));
        return map;
    }

    /**
     * Reads seven 16-bit words at 0036, four hex characters each, and turns each word into one
     * character.
     */
    public static String readEsString() throws Exception {
        String es = RwCommands.readPage("0036", 7);
        StringBuilder sbMfgDate = new StringBuilder();
        for (int j = 0; j < 7; j++) {
            int r = j * 4;
            String aChar = es.substring(r, r + 4);
            if ("0000".equals(aChar)) {
                sbMfgDate.append("*");
            } else {
                sbMfgDate.append((char) Integer.parseInt(aChar, 16));
            }
        }
        StringBuilder mfgData = new StringBuilder(sbMfgDate.toString().toUpperCase());
        LogModel.i("YT**EsModel", "ES:"+mfgData.toString());
        return mfgData.toString().toUpperCase();
    }

    /**
     * Encodes each byte of hexStr.getBytes() as two upper-case hex digits, so A gives 41 and the
     * output is twice the input's byte count.
     */
    private static String hexToAscii(String hexStr) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = hexStr.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }

    /**
     * The input must encode to at least seven bytes, or substring throws. Each character is
     * written as 00 plus its two hex digits to one address from 0036 through 003C, the words
     * readEsString decodes.
     */
    public static void sendData(String hexStr) throws Exception {
        hexStr = hexToAscii(hexStr);
        for (int i = 0; i < 7; i++) {
            String addr = String.format("%04X", 0x0036 + i);
            int pos = i * 2;
            String value = "00" + hexStr.substring(pos, pos + 2);
            LogModel.i("YT**EsModel", "value:" + value);
            LogModel.i("YT**EsModel", "data:" + RwCommands.writeValue(addr, value));
        }
    }
}

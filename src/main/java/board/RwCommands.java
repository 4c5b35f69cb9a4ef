/*
 * Reads a run of registers and returns only their data digits, or writes one register value after
 * padding it to four hex digits, both through BoardProtocol.
 */
package board;

import android.text.TextUtils;

import com.garrilin.smart.utils.LogModel;

public abstract class RwCommands {

    /*
     * 读取若干寄存器的数据
     */
    public static String readPage(final String address, final int readCount) throws Exception {
        Thread.sleep(100);

        String hex = BoardProtocol.readRegisters(address, readCount, 170, 0);
        LogModel.i("YT**EsRwModel", address + "--" + hex);
        // A full reply is 10 + 4·readCount hex characters: six for station, function and byte
        // count, four per register and four for the CRC; readCount 2 gives 18, and characters 6 to
        // 13 are returned.
        if (hex != null && hex.length() == (10 + readCount * 4)) {
            return hex.substring(6, 6 + readCount * 4);
        } else {
            throw new Exception("数据异常，请稍后重试");
        }
    }


    public static String writeValue(String address, String value) throws Exception {
        // Short values are left-padded, e.g. "A" becomes "000A"; values of four or more characters
        // pass unchanged, and writeRegister sends only their first four digits.
        if (!TextUtils.isEmpty(value) && value.length() < 4) {
            long d = Long.parseLong(value, 16);
            value = String.format("%04X", d);
        }
        LogModel.i("YT**EsRwModel", "value:" + value);
        return BoardProtocol.writeRegister(address, value, 60);
    }
}

/*
 * Wraps FrameBuilder register reads and writes, checking reply lengths on reads and padding short
 * values on writes.
 */
package app.device;

import android.text.TextUtils;

import app.serial.FrameBuilder;

public abstract class DrRegisterAccess {

    public static String readRegister(String dataAddr, int length) throws Exception {
        String result = FrameBuilder.buildReadFrame(dataAddr, length, 120);
        // Reply: 6-char header, 4 hex chars per register, 4-char trailer
        if (result != null && result.length() == (8 + length * 4 + 2)) {
            return result.substring(6, 6 + length * 4);
        } else {
            throw new Exception("数据异常，请稍后重试");
        }
    }

    public static String writeRegister(String dataAddr, String data) throws Exception {
        String newData = data;
        // Pad short hex values to four digits
        if (!TextUtils.isEmpty(data) && data.length() < 4) {
            long value = Long.parseLong(data, 16);
            newData = String.format("%04X", value);
        }
        String result = FrameBuilder.buildWriteFrame(dataAddr, newData, 120);
        return result;
    }
}

package device;

import app.comm.DeviceCommand;
import app.device.Y15Model;

/**
 * The Y15 board's fault state, read before the unit is worked on: the status byte at 0x407B20 is
 * 81 while a fault is active, and the fault code is the second byte at 0x4072F0.
 */
public abstract class DeviceErrorReader {

    /** A warning text, or "" when the board reports no active fault. */
    public static String readError() throws Exception {
        if (Y15Model.checkStatus81()) {
            return "";
        }
        String code = DeviceCommand.readData(0x4072F0L, 3).substring(8, 10);
        return "电梯故障中（故障码：" + code + "），请排除故障后再进行操作";
    }
}

/*
 * Drives six indexed channels through paired addresses: commands go to writeAddrs[k] and replies
 * are read from readAddrs[k], which sits 0x10 below its write address. A read sends "8000" plus a
 * key and polls until the reply echoes that key. A write selects the key, sends three fixed
 * frames, then sends "8001" with key and value, and reads back the result the same way. Both
 * return characters 10 to 14 of the reply, just after the echoed key, and k must be 0 to 5.
 */
package app.device;

import app.comm.DeviceCommand;
import com.garrilin.smart.utils.LogModel;

public abstract class YessModel {
    private static final int[] readAddrs = {0x2001C390, 0x2001C3B0, 0x2001C3D0, 0x2001C3F0, 0x2001C410, 0x2001C430};
    private static final int[] writeAddrs = {0x2001C3A0, 0x2001C3C0, 0x2001C3E0, 0x2001C400, 0x2001C420, 0x2001C440};

    public static String initModel(int k) throws Exception {
        // Sends three fixed frames with 100 ms gaps and always returns "00".
        Thread.sleep(100);
        LogModel.i("YT**YESSModel", "DownLoadModel," + String.format("%04x", writeAddrs[k]));

        DeviceCommand.writeFrame(writeAddrs[k], 6, "8010FF004510");
        Thread.sleep(100);
        DeviceCommand.writeFrame(writeAddrs[k], 6, "8010FF014310");
        Thread.sleep(100);
        DeviceCommand.writeFrame(writeAddrs[k], 6, "8010FF025310");
        Thread.sleep(100);
        return "00";
    }

    public static String readModel(String value, int k) throws Exception {
        String r;
        LogModel.i("YT**YESSModel", "readModel," + String.format("%04x", writeAddrs[k]));

        DeviceCommand.writeFrame(writeAddrs[k], 4, "8000" + value);
        Thread.sleep(200);
        r = pollReadResult(value, k);
        return r.substring(10, 14);
    }

    // Polls up to 10 times until the reply echoes the requested register
    public static String pollReadResult(String value, int k) throws Exception {
        int r = 0;
        String rs;
        do {
            rs = DeviceCommand.readData(readAddrs[k], 4);
            LogModel.i("YT**YESSModel", "r1," + r + "," + rs.substring(6, 14));
            if (value.equals(rs.substring(6, 10)))
                break;
            // Waits 10 ms between tries; after ten misses the last reply is returned anyway, so
            // the caller receives its value field even though the key never matched.
            Thread.sleep(50 / 5);
            r++;
        } while (r < 10);
        return rs;
    }

    public static String writeModel(String key, String value, int k) throws Exception {
        Thread.sleep(100);
        LogModel.i("YT**YESSModel", "writeModel," + String.format("%04x", writeAddrs[k]) + "," + value);

        DeviceCommand.writeFrame(writeAddrs[k], 4, "8000" + key);
        Thread.sleep(100);
        DeviceCommand.writeFrame(writeAddrs[k], 6, "8001FF004501");
        Thread.sleep(100);
        DeviceCommand.writeFrame(writeAddrs[k], 6, "8001FF014301");
        Thread.sleep(100);
        DeviceCommand.writeFrame(writeAddrs[k], 6, "8001FF025301");
        Thread.sleep(100);
        DeviceCommand.writeFrame(writeAddrs[k], 6, "8001" + key + value);
        Thread.sleep(100);
        String r = pollReadResult(key, k);
        LogModel.i("YT**YESSModel", writeAddrs[k] + "==>" + key + "==>" + r.substring(10, 14));
        return r.substring(10, 14);
    }
}

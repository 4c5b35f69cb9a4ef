/*
 * Reads and writes controller registers through DrRegisterAccess and turns the returned hex
 * strings into codes, labels and version text. Each register arrives as four hex characters, and
 * the methods slice those strings at fixed character offsets. resetParams ties several pieces
 * together: it checks a status bit, looks up a flag by getManufacturer, writes a reset command,
 * polls for completion and then opens DrMainActivity. Several methods sleep, so callers block, and
 * UI work is posted to the given Handler.
 */
package app.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.garrilin.smart.utils.CharsUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.NumberUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.yt.activity.dr.DrMainActivity;

import app.database.DbQueries;

public abstract class DrModel {
    /**
     * Does nothing unless isBitV1 reports bit 9 of register 2120 set; the flag is read before
     * command 0008 is written to register 2000, and toasts and the activity launch go through
     * handler.
     */
    public static void resetParams(final Context context, Handler handler) throws Exception {
        //读取2120寄存器，检查第9位
        int i20 = Integer.parseInt(DrRegisterAccess.readRegister("2120", 1), 16);
        LogModel.i("QM**DrModel", "i20:" + i20);
        if (NumberUtils.isBitV1(i20, 9)) {
            // the unit's flag (its type in the order-number table), which DrMainActivity hands on
            final String flag = DbQueries.getMfgSpec(context, getManufacturer()).getString("spec1");
            //重置
            DrRegisterAccess.writeRegister("2000", "0008");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(context, "参数将重置，将重新连接XDR");
                }
            });
            // Reads the lowest hex digit of register 2100 once a second, so "0001" gives 1; the
            // loop stops on 1 or after the 15th read, about 15 seconds at most.
            int count = 0;
            while (true) {
                int status = Integer.parseInt(DrRegisterAccess.readRegister("2100", 1).substring(3, 4), 16);
                LogModel.i("QM**DrModel", "i100:" + status);
                Thread.sleep(1000);
                count++;
                if (status == 0x1 || count == 15) {
                    break;
                }
            }
            // Runs after a timeout as well, so DrMainActivity opens even if the device never
            // reported 1.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(context, "参数将重置，将重新连接XDR");
                    DrMainActivity.jump(context, flag);
                }
            });
        }
    }

    /**
     * Writes command 0006 to register 2000 with half-second pauses on both sides, blocking the
     * caller for about one second.
     */
    public static void clearDevice() throws Exception {
        LogModel.i("QM**DrModel", "clear");
        Thread.sleep(500);
        DrRegisterAccess.writeRegister("2000", "0006");
        Thread.sleep(500);
    }

    /**
     * Reads two registers from 2120 as eight hex characters: a nonzero first register gives E plus
     * the first index 0 to 15 that isBitV1 accepts; otherwise a nonzero low byte of the second
     * register (characters 6 to 8) gives F plus an index 0 to 7; otherwise the code stays 无.
     */
    public static Bundle getErrorCode(Context context) throws Exception {
        Bundle bundle = new Bundle();
        String bit_17_32 = DrRegisterAccess.readRegister("2120", 2);
        LogModel.i("QM**DrModel", bit_17_32);
        String error_code = "无";
        String register1 = bit_17_32.substring(0, 4);
        String register2 = bit_17_32.substring(6, 8);
        if (!"0000".equals(register1)) {
            int val1 = Integer.parseInt(bit_17_32.substring(0, 4), 16);
            int bit = 0;
            for (int i = 0; i < 16; i++) {
                if (NumberUtils.isBitV1(val1, i)) {
                    bit = i;
                    break;
                }
            }
            // Index 10 formats as EA; if no index is accepted, bit stays 0 and the code is E0.
            error_code = "E" + String.format("%01X", (bit & 0xFF));
        } else if (!"00".equals(register2)) {
            int val2 = Integer.parseInt(bit_17_32.substring(6, 8), 16);
            int bit = 0;
            for (int i = 0; i < 8; i++) {
                if (NumberUtils.isBitV1(val2, i)) {
                    bit = i;
                    break;
                }
            }
            error_code = "F" + String.format("%01X", (bit & 0xFF));
        }
        LogModel.i("QM**DrModel", bit_17_32 + "," + error_code);
        bundle.putString("error_code", error_code);
        return bundle;
    }

    /**
     * Builds the string resetParams uses as the DbQueries.getMfgSpec key from registers 0015 to
     * 0018, which arrive as 16 hex characters, or eight bytes.
     */
    public static String getManufacturer() throws Exception {
        String reg1 = DrRegisterAccess.readRegister("0015", 1);
        String reg2 = DrRegisterAccess.readRegister("0016", 1);
        String reg3 = DrRegisterAccess.readRegister("0017", 1);
        String reg4 = DrRegisterAccess.readRegister("0018", 1);
        String regs = reg1;
        regs += reg2;
        regs += reg3;
        regs += reg4;

        StringBuilder rest = new StringBuilder();

        // Each byte (two hex chars) becomes a character; non-printable ones are masked with '*'
        for (int i = 0; i < regs.length() - 1; ) {
            int val = Integer.parseInt(regs.substring(i, i + 2), 16);
            char data = (char) val;
            if ((data >= 'A' && data <= 'Z') || (data >= 'a' && data <= 'z') || (data >= '0' && data <= '9') || (data == ' ') || (data == '.')) {
                rest.append(data);
            } else {
                rest.append("*");
            }
            i += 2;
        }

        String mfg = rest.toString();
        // Eight characters always reach this point, so one is dropped: the last if it is a masked
        // '*', otherwise the first; "ABCDEFG*" and "*ABCDEFG" both give "ABCDEFG".
        if (mfg.length() == 8 && mfg.endsWith("*")) {
            mfg = mfg.substring(0, 7);
        } else {
            mfg = mfg.substring(1);
        }

        LogModel.i("QM**DrModel", "mfg:" + mfg);

        return mfg;
    }

    /**
     * Maps a state code to a Chinese label for pole measurement, travel measurement and door
     * phases; 0, 8, 13, 14 and unlisted codes give an empty string.
     */
    public static String getMagneticTestState(int state) {
        String stateStr = "";
        switch (state) {
            case 0:
                break;
            case 1:
                stateStr = "磁极测定准备";
                break;
            case 2:
                stateStr = "磁极测定中";
                break;
            case 3:
                stateStr = "磁极测定结束";
                break;
            case 4:
                stateStr = "磁极测定结束前等待中";
                break;
            case 5:
                stateStr = "行程测定准备";
                break;
            case 6:
                stateStr = "行程测定中";
                break;
            case 7:
                stateStr = "行程测定结束";
                break;
            case 8:
                break;
            case 9:
                stateStr = "正常模式开门";
                break;
            case 10:
                stateStr = "正常模式关门";
                break;
            case 11:
                stateStr = "门静止";
                break;
            case 12:
                stateStr = "门机故障";
                break;
            case 13:
                break;
            case 14:
                break;
        }
        return stateStr;
    }

    /**
     * Codes 1 to 10 map to Chinese work-mode names; 0 and any other code give an empty string.
     */
    public static String getWorkModeName(int workMode) {
        String workModeName = "";
        switch (workMode) {
            case 0:
                break;
            case 1:
                workModeName = "磁极测定模式";
                break;
            case 2:
                workModeName = "门止模式";
                break;
            case 3:
                workModeName = "行程测定模式";
                break;
            case 4:
                workModeName = "行程未测定模式";
                break;
            case 5:
                workModeName = "第一次上电模式";
                break;
            case 6:
                workModeName = "消防模式";
                break;
            case 7:
                workModeName = "正常模式";
                break;
            case 8:
                workModeName = "自动模式";
                break;
            case 9:
                workModeName = "复归模式";
                break;
            case 10:
                workModeName = "慢速自复归模式";
                break;
        }
        return workModeName;
    }

    public static String getRawVersion() throws Exception {
        return DrRegisterAccess.readRegister("2211", 1);
    }

    /**
     * getVersionName relies on this check: registers 2211 and 2212 are converted to text, and the
     * firmware counts as DR when that text contains DR.
     */
    public static boolean isDrVersion() throws Exception {
        String firmwareVersion1 = DrRegisterAccess.readRegister("2211", 1) + DrRegisterAccess.readRegister("2212", 1);

        firmwareVersion1 = CharsUtils.convertHexToString(firmwareVersion1);
        LogModel.i("QM**DrModel", "versionName:" + firmwareVersion1);
        return firmwareVersion1.contains("DR");
    }

    /**
     * The six registers give 24 hex characters; after conversion, dots go after characters 9 and
     * 11, so "abcdefghijkl" becomes "abcdefghi.jk.l", and text shorter than 11 characters makes
     * substring throw.
     */
    public static String getFirmwareVersion() throws Exception {
        String firmwareVersion1 = DrRegisterAccess.readRegister("2211", 1);
        String firmwareVersion2 = DrRegisterAccess.readRegister("2212", 1);
        String firmwareVersion3 = DrRegisterAccess.readRegister("2213", 1);
        String firmwareVersion4 = DrRegisterAccess.readRegister("2214", 1);
        String firmwareVersion5 = DrRegisterAccess.readRegister("2215", 1);
        String firmwareVersion6 = DrRegisterAccess.readRegister("2216", 1);
        String firmwareVersions = firmwareVersion1 + firmwareVersion2 + firmwareVersion3 + firmwareVersion4 + firmwareVersion5 + firmwareVersion6;
        firmwareVersions = CharsUtils.convertHexToString(firmwareVersions);

        firmwareVersions = firmwareVersions.substring(0, 9) + "." + firmwareVersions.substring(9, 11) + "." + firmwareVersions.substring(11);

        LogModel.i("QM**DrModel", firmwareVersions);
        return firmwareVersions;
    }

    /**
     * Register 2211 is read again in both branches, so a DR build costs eight register reads and
     * any other build three.
     */
    public static String getVersionName() throws Exception {
        if (isDrVersion()) {
            return getFirmwareVersion();
        } else {
            return getRawVersion();
        }
    }

    /**
     * Only the high byte of register 2121 (the first two hex characters) counts: nonzero gives A
     * plus the first index 0 to 7 accepted by isBitV1, so index 3 gives A3; zero leaves 无.
     */
    public static Bundle getWarnCode(Context context) throws Exception {
        Bundle bundle = new Bundle();
        String bit_17_32 = DrRegisterAccess.readRegister("2121", 1);
        String warn_code = "无";
        if (!"00".equals(bit_17_32.substring(0, 2))) {
            int val1 = Integer.parseInt(bit_17_32.substring(0, 2), 16);
            LogModel.i("QM**DrModel", bit_17_32 + "," + val1);
            int bit = 0;
            for (int i = 0; i < 8; i++) {
                if (NumberUtils.isBitV1(val1, i)) {
                    bit = i;
                    break;
                }
            }
            warn_code = "A" + String.format("%01X", (bit & 0xFF));
        }
        bundle.putString("warn_code", warn_code);
        return bundle;
    }

}

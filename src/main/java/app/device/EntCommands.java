/*
 * Drives a device through frames sent by FrameTransceiver and EntFrame. Key presses are simulated
 * as a key frame followed by a KEY_NOR frame, and digits are entered by stepping each hex digit up
 * or down and then moving right. Other methods write zero-filled blocks to fixed addresses, read
 * registers back as hex strings, and decode them to text or to a record file under the external
 * cache directory. verifyWorkOrder ties these together: it checks the order number, rewrites E170
 * from a date shifted by a day offset, then calls exportRecord. enterTcdMode presses keys until
 * the decoded screen text matches.
 */
package app.device;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.rw.protocol.EntFrame;
import com.garrilin.smart.rw.protocol.FrameTransceiver;
import com.garrilin.smart.rw.protocol.YTKEY;
import com.garrilin.smart.utils.LogModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated.
 */
public abstract class EntCommands {

    /**
     * Sends the key frame, waits 10 ms, then sends KEY_NOR. pressEnter, pressLeft, pressMode,
     * pressRight and pressUp follow the same pattern with the same 0 and 70 arguments.
     */
    public static void pressDown() throws Exception {
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_DOWN.getbyte(), 0, 70);
        Thread.sleep(10L);
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void pressEnter() throws Exception {
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_ENTER.getbyte(), 0, 70);
        Thread.sleep(10L);
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void pressLeft() throws Exception {
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_LEFT.getbyte(), 0, 70);
        Thread.sleep(10L);
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void pressMode() throws Exception {
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_MODE.getbyte(), 0, 70);
        Thread.sleep(10L);
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Enters mode with pressMode, then sets two hex digits by counting key presses. The targets
     * are parsed from fixed one-character strings, giving 5 for the high digit and 9 for the low
     * digit.
     */
    public static void setupMode() throws Exception {
        int targetYearHB = Integer.parseInt("5".substring(0, 1), 16);
        int targetYearLB = Integer.parseInt("9".substring(0, 1), 16);
        pressMode();
        // For the high digit, values 9 to 15 press down 16 minus the value times, values 1 to 8
        // press up that many times, and 0 presses nothing. With 5, this gives five up presses.
        if (targetYearHB > 8 && targetYearHB < 16) {
            int downTimes = 0x10 - targetYearHB;
            for (long j = 0; j < downTimes; j++) {
                pressDown();
            }
        } else if (targetYearHB > 0 && targetYearHB < 9) {
            for (long j = 0; j < targetYearHB; j++) {
                pressUp();
            }
        }
        // Moves to the low digit before adjusting it.
        pressRight();
        // The low digit counts from 2. Values 0 and 1 press down 2 minus the value times. Values
        // 10 to 15 press down 18 minus the value times, wrapping through 0, so 15 takes three
        // presses: 2, 1, 0, 15. Values 3 to 9 press up the value minus 2 times, and 2 presses
        // nothing. With 9, this gives seven up presses.
        if (targetYearLB > -1 && targetYearLB < 2) {
            int downTimes = 2 - targetYearLB;
            for (long j = 0; j < downTimes; j++) {
                pressDown();
            }
        } else if (targetYearLB > 9 && targetYearLB < 16) {
            int downTimes = 0x12 - targetYearLB;
            for (long j = 0; j < downTimes; j++) {
                pressDown();
            }
        } else if (targetYearLB > 2 && targetYearLB < 10) {
            int downTimes = targetYearLB - 2;
            for (long j = 0; j < downTimes; j++) {
                pressUp();
            }
        }
    }

    public static void pressRight() throws Exception {
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_RIGHT.getbyte(), 0, 70);
        Thread.sleep(10L);
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    public static void pressUp() throws Exception {
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_UP.getbyte(), 0, 70);
        Thread.sleep(10L);
        FrameTransceiver.sendFrame(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0, 70);
    }

    /**
     * Needs at least six hex characters in printTime, or substring or parseInt throws. Each digit
     * is stepped from a current value parsed from 000000, so every current digit is 0, and a right
     * press follows each digit. An extra right press follows every second digit, so six digits
     * give nine right presses in all.
     */
    public static void setTime(String printTime) throws Exception {
        int step = 0;
        for (int i = 0; i < 6; i++) {
            int loop = i + 1;
            int currentValue = Integer.parseInt("000000".substring(i, loop), 16);
            int targetValue = Integer.parseInt(printTime.substring(i, loop), 16);
            // When the target is above the current value, a difference of up to 8 presses up that
            // many times. Otherwise it presses down 16 plus current minus target times. Example:
            // target 3 gives three ups; target C gives 16 - 12 = 4 downs.
            if (currentValue < targetValue) {
                int downTimes = targetValue - currentValue;
                if (downTimes <= 8) {
                    for (long j = 0; j < downTimes; j++) {
                        pressUp();
                    }
                    pressRight();
                } else {
                    downTimes = (0x10 + currentValue) - targetValue;
                    for (long j = 0; j < downTimes; j++) {
                        pressDown();
                    }
                    pressRight();
                }
            } else if (currentValue > targetValue) {
                // When the target is below the current value, a difference of 8 or more presses up
                // 16 plus target minus current times. Smaller differences press down by the
                // difference.
                int upTimes = currentValue - targetValue;
                if (upTimes >= 8) {
                    upTimes = (0x10 + targetValue) - currentValue;
                    for (long j = 0; j < upTimes; j++) {
                        pressUp();
                    }
                    pressRight();
                } else {
                    for (long j = 0; j < upTimes; j++) {
                        pressDown();
                    }
                    pressRight();
                }
            } else {
                // An equal digit only moves right.
                pressRight();
            }
            // step counts digits in pairs and resets after the extra right press.
            if (++step == 2) {
                pressRight();
                step = 0;
            }
        }
    }

    /**
     * Builds 163 zero bytes as 326 hex characters and writes them in one frame at C95D. The count
     * argument matches the number of bytes built.
     */
    public static void clearTable() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 163; i++) {
            sb.append("00");
        }
        EntFrame.writeFrame("C95D", 163, sb.toString(), 500);
    }

    /**
     * Follows the same pattern with 90 zero bytes at D100.
     */
    public static void clearTable2() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 90; i++) {
            sb.append("00");
        }
        EntFrame.writeFrame("D100", 90, sb.toString(), 500);
    }

    /**
     * Zeroes 90 bytes at E800, then four consecutive 104-byte blocks starting at E860. The four
     * blocks cover E860 through E9FF.
     */
    public static void resetData() throws Exception {
        StringBuffer sb1 = new StringBuffer();
        for (int i = 0; i < 90; i++) {
            sb1.append("00");
        }
        EntFrame.writeFrame("E800", 90, sb1.toString(), 1100);

        StringBuffer sb2 = new StringBuffer();
        // The blocks start at E860, E8C8, E930 and E998, each 0x68 (104) after the last.
        long address = 0xE860;
        for (int x = 0; x < 4; x++) {
            // Clearing the buffer each round keeps every block at exactly 104 zero bytes instead
            // of letting it grow.
            sb2.setLength(0);
            for (int y = 0; y < 104; y++) {
                sb2.append("00");
            }
            String value = sb2.toString();
            // %04X gives four upper-case hex digits, for example E8C8 for the second block.
            String addr = String.format("%04X", address);
            EntFrame.writeFrame(addr, 104, value, 300);
            address += 104L;
        }
    }

    /**
     * Reads the order number first, so the rejected pattern in readOrderNo stops the export before
     * anything is written. Then it collects register values, each entry with a key and a value.
     * Only the values reach the file, one per line after the order number and timestamp, so line
     * position is the only link back to an address.
     */
    public static void exportRecord() throws Exception {
        String workNo = readOrderNo();
        String mcuName = readDeviceName();
        String recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(workNo);
        sb.append("\n");
        sb.append(recordTime);
        sb.append("\n");

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();

        // Multi-byte reads are split into bytes of two hex characters, and the byte at offset i is
        // labelled base plus i. Indices 9 and 10 are left out, keeping 15 of 17 bytes. Example: i
        // = 3 gives key 270A and characters 6 to 8.
        String mpuData = EntFrame.buildReadFrame("2707", 17, 250);
        for (int i = 0; i < 17; i++) {
            if (i != 9 && i != 10) {
                map = new HashMap<String, String>();
                map.put("key", String.format("%x", 0x2707 + i).toUpperCase());
                int pos = i * 2;
                map.put("value", mpuData.substring(pos, pos + 2));
                list.add(map);
            }
        }

        // Single-byte reads are stored whole, without splitting.
        String cpuData = EntFrame.buildReadFrame("2720", 1, 150);
        map = new HashMap<String, String>();
        map.put("key", "2720");
        map.put("value", cpuData);
        list.add(map);

        String utPr4Data = EntFrame.buildReadFrame("C549", 1, 80);
        map = new HashMap<String, String>();
        map.put("key", "C549");
        map.put("value", utPr4Data);
        list.add(map);

        String utDadd0Data = EntFrame.buildReadFrame("CEC0", 1, 150);
        map = new HashMap<>();
        map.put("key", "CEC0");
        map.put("value", utDadd0Data);
        list.add(map);

        // Leaves out indices 4, 5, 7, 12 and 13, keeping 17 of 22 bytes.
        String utPr11Data = EntFrame.buildReadFrame("E150", 22, 300);
        for (int i = 0; i < 22; i++) {
            if (i != 4 && i != 5 && i != 7 && i != 12 && i != 13) {
                map = new HashMap<>();
                map.put("key", String.format("%x", 0xE150 + i).toUpperCase());
                int pos = i * 2;
                map.put("value", utPr11Data.substring(pos, pos + 2));
                list.add(map);
            }
        }

        String utPr12Data = EntFrame.buildReadFrame("E170", 6, 300);
        for (int i = 0; i < 6; i++) {
            map = new HashMap<>();
            map.put("key", String.format("%x", 0xE170 + i).toUpperCase());
            int pos = i * 2;
            map.put("value", utPr12Data.substring(pos, pos + 2));
            list.add(map);
        }

        // Leaves out indices 9 and 12, keeping 16 of 18 bytes.
        String utPr12_1Data = EntFrame.buildReadFrame("E190", 18, 150);
        for (int i = 0; i < 18; i++) {
            if (i != 9 && i != 12) {
                map = new HashMap<>();
                map.put("key", String.format("%x", 0xE190 + i).toUpperCase());
                int pos = i * 2;
                map.put("value", utPr12_1Data.substring(pos, pos + 2));
                list.add(map);
            }
        }

        String utPr11_1Data = EntFrame.buildReadFrame("E1AF", 1, 250);
        map = new HashMap<String, String>();
        map.put("key", "E1AF");
        map.put("value", utPr11_1Data);
        list.add(map);

        // The remaining blocks keep every byte. Summed over all reads, the file gets 80 value
        // lines after its two header lines.
        String tool2024Data = EntFrame.buildReadFrame("FF83", 3, 150);
        for (int i = 0; i < 3; i++) {
            map = new HashMap<>();
            map.put("key", String.format("%x", 0xFF83 + i).toUpperCase());
            int pos = i * 2;
            map.put("value", tool2024Data.substring(pos, pos + 2));
            list.add(map);
        }

        String ffbcData = EntFrame.buildReadFrame("FFBC", 4, 150);
        for (int i = 0; i < 4; i++) {
            map = new HashMap<>();
            map.put("key", String.format("%x", 0xFFBC + i).toUpperCase());
            int pos = i * 2;
            map.put("value", ffbcData.substring(pos, pos + 2));
            list.add(map);
        }

        String ffd0Data = EntFrame.buildReadFrame("FFD0", 9, 150);
        for (int i = 0; i < 9; i++) {
            map = new HashMap<>();
            map.put("key", String.format("%x", 0xFFD0 + i).toUpperCase());
            int pos = i * 2;
            map.put("value", ffd0Data.substring(pos, pos + 2));
            list.add(map);
        }

        String fff0Data = EntFrame.buildReadFrame("FFF0", 6, 150);
        for (int i = 0; i < 6; i++) {
            map = new HashMap<>();
            map.put("key", String.format("%x", 0xFFF0 + i).toUpperCase());
            int pos = i * 2;
            map.put("value", fff0Data.substring(pos, pos + 2));
            list.add(map);
        }

        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).get("value"));
            sb.append("\n");
        }

        // An interrupt during this 100 ms pause is only printed, not rethrown.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // mkdirs also creates any missing parent directories of aSurvey.
        String savePath = MyApplication.getAppContext().getExternalCacheDir() + "/aSurvey/";
        File directory = new File(savePath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Removes NUL characters from the raw eight-character device name, so its padding does not
        // enter the file name.
        String latestName = workNo + "_" + mcuName.replace("\0", "") + ".txt";
        File latestFile = new File(savePath, latestName);
        if (!latestFile.exists()) {
            latestFile.createNewFile();
        }
        // Opening without append truncates an existing file of the same name, so each export
        // replaces the previous one.
        FileOutputStream fos = new FileOutputStream(latestFile);
        // getBytes uses the platform default charset.
        fos.write(sb.toString().getBytes());
        fos.close();
    }

    /**
     * Continues only if the device's order number equals workNo, and throws otherwise. If the byte
     * at FFBC reads 41, nothing is written. Otherwise it shifts the date stored at FFF0 by the
     * days from today to prodDate, writes the result to E170, and exports a record.
     */
    public static void verifyWorkOrder(String prodDate, String workNo) throws Exception {
        String workNo1 = readOrderNo();
        if (workNo1.equals(workNo)) {
            String ffbcData = EntFrame.buildReadFrame("FFBC", 1, 80);
            if (!ffbcData.equals("41")) {
                String llData = EntFrame.buildReadFrame("FFF0", 6, 150);
                DateFormat format = new SimpleDateFormat("yyMMddHHmmss");
                Date date;
                try {
                    // The 12 hex characters of the six bytes are parsed directly as yyMMddHHmmss
                    // digits. A parse failure is replaced by an exception with a fixed message.
                    date = format.parse(llData);
                } catch (Exception e) {
                    throw new Exception("MPU资料异常，请联系当地服务科处理");
                }
                // days between today and the production date
                long days;
                DateFormat startSdf = new SimpleDateFormat("yyyy-MM-dd");
                // Formatting and then parsing today through yyyy-MM-dd drops the time of day, so
                // both dates fall at midnight. prodDate must use the same pattern. Example: a
                // prodDate three days after today gives days = 3, and a past prodDate gives a
                // negative shift.
                Date now = startSdf.parse(startSdf.format(new Date()));
                Date startDate = startSdf.parse(prodDate);
                days = (startDate.getTime() - now.getTime()) / (1000L * 60 * 60 * 24);

                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // Adds the days while keeping the stored time of day, then formats back to twelve
                // characters for the six bytes at E170.
                c.add(Calendar.DATE, (int) days);
                EntFrame.writeFrame("E170", 6, format.format(c.getTime()), 150);
                // Waits 100 ms before exportRecord reads E170 back into the record file.
                Thread.sleep(100L);
                exportRecord();
            }
        } else {
            throw new Exception("作番不一致，请返回后重试");
        }
    }

    /**
     * Sends the init frame with a count of 17 and decodes 17 characters, one per two hex digits,
     * starting at response character 12. The response therefore needs at least 46 characters; for
     * example, j = 0 reads characters 12 to 14.
     */
    public static String readKeyFile() throws Exception {
        String rst = FrameTransceiver.transceive(YTKEY.getInitFrame(), 17);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < 0x11; j++) {
            int r = j * 2;
            sb.append((char) Integer.parseInt(rst.substring(r + 12, r + 14), 16));
        }
        return sb.toString();
    }

    public static String readOrderNo() throws Exception {//作番
        // Reads seven bytes at 2709. The exact pattern 0A0B0C0D0E0F10 is rejected with an
        // exception before YtUtils.hexToTextStrict converts the rest to text.
        String readOrderNo = EntFrame.buildReadFrame("2709", 7, 120);
        if (readOrderNo.equals("0A0B0C0D0E0F10")) {
            throw new Exception("mfg error," + readOrderNo);
        } else {
            readOrderNo = YtUtils.hexToTextStrict(readOrderNo);
        }
        return readOrderNo;
    }

    /**
     * Decodes eight bytes at FFB8, one character each, without trimming. Any NUL padding stays in
     * the result, and exportRecord strips it for the file name.
     */
    public static String readDeviceName() throws Exception {
        String as1 = EntFrame.buildReadFrame("FFB8", 8, 150);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < 8; j++) {
            int r1 = j * 2;
            sb.append(String.valueOf((char) Integer.parseInt(as1.substring(r1, r1 + 2), 16)));
        }
        LogModel.i("YT**EntModel", "u31:" + sb);
        return sb.toString();
    }

    /**
     * Runs four retry loops in order. Each loop presses a key through transceive, decodes the
     * screen text from the init-frame reply, and stops on a match. The first two loops allow 5
     * tries and the last two allow 100. sb keeps the last exception message for the failure
     * exception.
     */
    public static void enterTcdMode() throws Exception {
        int tryCount = 0;
        String sb = "";
        do {
            try {
                // Presses MODE and then KEY_NOR, with 80 ms and 300 ms pauses before reading the
                // screen.
                FrameTransceiver.transceive(YTKEY.KEY_VALUE.KEY_MODE.getbyte(), 0);
                Thread.sleep(80L);
                FrameTransceiver.transceive(YTKEY.KEY_VALUE.KEY_NOR.getbyte(), 0);
                Thread.sleep(300L);
                String rst = FrameTransceiver.transceive(YTKEY.getInitFrame(), 17);
                StringBuilder sb1 = new StringBuilder();
                for (int j = 0; j < 7; j++) {
                    int r = j * 2;
                    // Screen text starts 12 hex characters into the response; character j sits at
                    // positions 12 + 2j to 14 + 2j.
                    sb1.append((char) Integer.parseInt(rst.substring(r + 12, r + 14), 16));
                }

                if ("MODE:02".equals(sb1.toString())) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sb = e.getMessage();
            }
        } while (++tryCount < 5);

        // A break leaves tryCount below 5, while exhausting the loop leaves it at 5, so this check
        // separates success from failure. An exception counts as a try.
        if (tryCount >= 5) {
            throw new Exception("MODE02设置失败！" + sb);
        }

        tryCount = 0;
        sb = "";
        // Presses ENTER until the first eight characters read TCD Time.
        do {
            try {
                FrameTransceiver.transceive(YTKEY.KEY_VALUE.KEY_ENTER.getbyte(), 0);
                Thread.sleep(300L);
                String rst = FrameTransceiver.transceive(YTKEY.getInitFrame(), 17);
                Thread.sleep(60L);
                StringBuilder sb1 = new StringBuilder();
                for (int j = 0; j < 8; j++) {
                    int r = j * 2;
                    sb1.append((char) Integer.parseInt(rst.substring(r + 12, r + 14), 16));
                }
                if ("TCD Time".equals(sb1.toString())) {
                    break;
                }
            } catch (Exception e) {
                // Errors in this loop are kept in sb without printing the stack trace.
                sb = e.getMessage();
            }
        } while (++tryCount < 5);

        if (tryCount >= 5) {
            throw new Exception("ENTER输入失败！" + sb);
        }

        tryCount = 0;
        sb = "";
        do {
            try {
                FrameTransceiver.transceive(YTKEY.KEY_VALUE.KEY_UP.getbyte(), 0);
                Thread.sleep(60L);
                String rst = FrameTransceiver.transceive(YTKEY.getInitFrame(), 17);
                Thread.sleep(60L);
                StringBuilder sb1 = new StringBuilder();
                // Reads screen characters 9 and 10, which are response characters 30 to 34.
                for (int j = 9; j < 11; j++) {
                    int r = j * 2;
                    sb1.append((char) Integer.parseInt(rst.substring(r + 12, r + 14), 16));
                }
                LogModel.i("YT**EntModel", "sb:" + sb1.toString());

                // UP is pressed once per try until those two characters read 99, with at most 100
                // presses.
                if ("99".equals(sb1.toString())) {
                    break;
                }
                Thread.sleep(60L);
            } catch (Exception e) {
                sb = e.getMessage();
            }
        } while (++tryCount < 100);
        LogModel.i("YT**EntModel", "tryCount:" + tryCount);

        if (tryCount >= 100) {
            throw new Exception("↑查看TCD失败！" + sb);
        }

        tryCount = 0;
        sb = "";
        do {

            try {
                FrameTransceiver.transceive(YTKEY.KEY_VALUE.KEY_ESC.getbyte(), 0);
                Thread.sleep(60L);
                String rst = FrameTransceiver.transceive(YTKEY.getInitFrame(), 17);
                Thread.sleep(60L);
                StringBuilder sb1 = new StringBuilder();
                for (int j = 0; j < 8; j++) {
                    int r = j * 2;
                    sb1.append((char) Integer.parseInt(rst.substring(r + 12, r + 14), 16));
                }
                // Presses ESC until the text differs from TCD Time; any other screen counts as
                // success.
                if (!"TCD Time".equals(sb1.toString())) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sb = e.getMessage();
            }
        } while (++tryCount < 100);

        if (tryCount >= 100) {
            throw new Exception("ESC清除TCD失败！" + sb);
        }
    }

    /**
     * Reads four bytes at FFBC. For a first byte of 41, 42 or 43, the second byte is compared with
     * 32, 36 or 34 respectively. A higher second byte means expired. An equal one moves on to the
     * third byte, where above 52 means expired and equal moves on again. The fourth byte then
     * means expired at 30 or more. Example: 42 36 52 30 gives true, while 42 36 52 2F and 42 35 FF
     * FF give false.
     */
    public static boolean isExpired() throws Exception {
        String data = EntFrame.buildReadFrame("FFBC", 4, 200);
        int unitD = Integer.parseInt(data.substring(0, 2), 16);
        int tensD = Integer.parseInt(data.substring(2, 4), 16);
        int unitCent = Integer.parseInt(data.substring(4, 6), 16);
        int tensCent = Integer.parseInt(data.substring(6, 8), 16);
        if (unitD == 0x41) {
            if (tensD > 0x32) {
                return true;
            } else if (tensD == 0x32) {
                if (unitCent > 0x52) {
                    return true;
                } else if (unitCent == 0x52) {
                    if (tensCent >= 0x30) {
                        return true;
                    }
                }
            }
        } else if (unitD == 0x42) {
            if (tensD > 0x36) {
                return true;
            } else if (tensD == 0x36) {
                if (unitCent > 0x52) {
                    return true;
                } else if (unitCent == 0x52) {
                    if (tensCent >= 0x30) {
                        return true;
                    }
                }
            }
        } else if (unitD == 0x43) {
            if (tensD > 0x34) {
                return true;
            } else if (tensD == 0x34) {
                if (unitCent > 0x52) {
                    return true;
                } else if (unitCent == 0x52) {
                    if (tensCent >= 0x30) {
                        return true;
                    }
                }
            }
        } else {
            // Any other first byte is not checked further.
            return false;
        }
        return false;
    }
}

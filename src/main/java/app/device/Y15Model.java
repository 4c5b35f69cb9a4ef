/*
 * Reads fixed device address blocks through DeviceCommand, turns the hex replies into names and
 * status flags, and writes power, reset and channel settings. Every parser skips the first six
 * characters of a reply before slicing its payload. The H8, INV, OPB, PWS and SDC readers store
 * the first 12 payload bytes as "date" and pass them to parseBundle or parseMap, which decode a
 * name and set "rule". showAddress then maps such a Bundle to the address stored on MyApplication,
 * and configure drives channels 0 and 1 through YessModel.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import app.comm.DeviceCommand;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class Y15Model {
    /**
     * Reads each key first and writes only when needed, and every write is followed by writing
     * "0001" to "203F" on the same channel. "2003" is forced to "0001" only when type contains
     * "R". "200C" is raised to "0006" when its hex value is below 6, so "0004" is rewritten and
     * "000A" is kept. "200F" becomes "0064" only when it reads "0000". A one-second pause follows
     * a group only if that group wrote something, and a non-hex reading throws
     * NumberFormatException out of the method.
     */
    public static void configure(String type) throws Exception {
        boolean h5od = false, sens = false;
        String data;
        if (type.contains("R")) {
            data = YessModel.readModel("2003", 0);
            if (!data.equals("0001")) {
                YessModel.writeModel("2003", "0001", 0);
                YessModel.writeModel("203F", "0001", 0);
                h5od = true;
            }
            data = YessModel.readModel("2003", 1);
            if (!data.equals("0001")) {
                YessModel.writeModel("2003", "0001", 1);
                YessModel.writeModel("203F", "0001", 1);
                h5od = true;
            }
        }
        if (h5od) Thread.sleep(1000);

        data = YessModel.readModel("200C", 0);
        if (Integer.parseInt(data, 16) < 6) {
            YessModel.writeModel("200C", "0006", 0);
            YessModel.writeModel("203F", "0001", 0);
            sens = true;
        }
        data = YessModel.readModel("200C", 1);
        if (Integer.parseInt(data, 16) < 6) {
            YessModel.writeModel("200C", "0006", 1);
            YessModel.writeModel("203F", "0001", 1);
            sens = true;
        }
        if (sens) Thread.sleep(1000);

        data = YessModel.readModel("200F", 0);
        if (data.equals("0000")) {
            YessModel.writeModel("200F", "0064", 0);
            YessModel.writeModel("203F", "0001", 0);
        }
        data = YessModel.readModel("200F", 1);
        if (data.equals("0000")) {
            YessModel.writeModel("200F", "0064", 1);
            YessModel.writeModel("203F", "0001", 1);
        }
    }
    /**
     * Writes a two-byte frame to 0x407300 and pauses 100 ms; powerOff differs only in the frame's
     * last digit.
     */
    public static void powerOn() throws Exception {
        DeviceCommand.writeFrame(0x407300L, 2, "8000");
        Thread.sleep(100);
    }
    public static void powerOff() throws Exception {
        DeviceCommand.writeFrame(0x407300L, 2, "8001");
        Thread.sleep(100);
    }
    // Decodes hex pairs to text; characters other than letters, digits, space and '.' become '*'
    public static String hexToText(String hex) {
        StringBuilder textBuilder = new StringBuilder();
        // A trailing odd digit is ignored; "412D" gives "A*", and a non-hex pair such as "G1" also
        // gives '*'.
        for (int i = 0; i < hex.length() / 2; i++) {
            String hexPair = hex.substring(2 * i, 2 * i + 2);
            try {
                int charCode = Integer.parseInt(hexPair, 16);
                char character = (char) charCode;
                if ((character >= 'A' && character <= 'Z') ||
                        (character >= 'a' && character <= 'z') ||
                        (character >= '0' && character <= '9') ||
                        (character == 0x20) || (character == 0x2E)) {
                    textBuilder.append(character);
                } else textBuilder.append("*");
            } catch (Exception e) { textBuilder.append("*"); }
        }
        return textBuilder.toString();
    }
    /**
     * "01" or "0001" shows the up arrow, "02" or "0002" the down arrow, and any other code the
     * empty image; null leaves the view unchanged.
     */
    public static void setArrowIcon(String v, ImageView iv) {
        if (v == null) return;
        switch (v) {
            case "01":
            case "0001":
                iv.setImageResource(R.drawable.arwup); break;
            case "02":
            case "0002":
                iv.setImageResource(R.drawable.arwdn); break;
            default:
                iv.setImageResource(R.drawable.bmpnull);
        }
    }
    public static Bundle readH8Info(boolean isNfc) throws Exception {
        // Only 12 of the 0x12 bytes read go into "date"; the reply of the one-byte read at
        // 0x407A63 is discarded, as in every other info reader except readPwsInfo.
        String data = DeviceCommand.readData(0x4076E0L, 0x12);
        DeviceCommand.readData(0x407A63L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", data.substring(6, 6 + 24));
        bundle.putString("chip", "H8");
        return parseBundle(bundle, isNfc);
    }
    public static Bundle readInvInfo(boolean isNfc) throws Exception {
        String data = DeviceCommand.readData(0x407770L, 0x10);
        DeviceCommand.readData(0x407A63L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", data.substring(6, 6 + 24));
        bundle.putString("chip", "INV");
        return parseBundle(bundle, isNfc);
    }
    public static String readSerialId() throws Exception {
        String data = DeviceCommand.readData(0x4077A0L, 0x05);
        // The five bytes stay as hex text, so a payload of "0123456789" returns "YT0123456789".
        data = data.substring(6, 16);
        return "YT" + data;
    }
    public static String readMfgCode() throws Exception {
        String data = DeviceCommand.readData(0x407B00L, 0x07);
        data = data.substring(6, 6 + 14);
        // One fixed byte pattern is rejected before decoding; any other must decode to letters,
        // digits, spaces or dots, or hexToTextStrict throws.
        if (data.equals("0A0B0C0D0E0F10"))
            throw new Exception("mfg error," + data);
        return YtUtils.hexToTextStrict(data);
    }
    public static Map readOpbInfo(boolean isNfc) throws Exception {
        String data = DeviceCommand.readData(0x407740L, 0x10);
        DeviceCommand.readData(0x407A63L, 1);
        Map map = new HashMap<>();
        map.put("date", data.substring(6, 6 + 24));
        map.put("chip", "OPB");
        return parseMap(map, isNfc);
    }
    public static Bundle readPwsInfo(boolean isNfc) throws Exception {
        String data = DeviceCommand.readData(0x407760L, 0x10);
        Bundle bundle = new Bundle();
        bundle.putString("date", data.substring(6, 6 + 24));
        bundle.putString("chip", "PWS");
        bundle = parseBundle(bundle, isNfc);
        // parseBundle leaves either "-", eight characters, or at least fourteen in the dotted
        // form, so slicing up to index 8 stays in range; "ABCDE123" becomes "PWSSABCDE.12.3".
        String pwssName = bundle.getString("name");
        bundle.putString("name", pwssName.equals("-") ? "-" :
                "PWSS" + pwssName.substring(0, 5) +
                        "." + pwssName.substring(5, 7) +
                        "." + pwssName.substring(7, 8));
        return bundle;
    }
    public static Map readSdcInfo(boolean isNfc) throws Exception {
        String data = DeviceCommand.readData(0x407710L, 0x10);
        DeviceCommand.readData(0x407A63L, 1);
        Map map = new HashMap<>();
        map.put("date", data.substring(6, 6 + 24));
        map.put("chip", "SDC");
        return parseMap(map, isNfc);
    }
    public static int readFlagValue(Context c) {
        SharedPreferences sp = c.getSharedPreferences("FLAG", Context.MODE_PRIVATE);
        // Returns 15 when no "15_20" entry is stored.
        return sp.getInt("15_20", 15);
    }
    public static List readRecords(int size, long addr, String[] keys, int fieldSize) throws Exception {
        List<Map<String, String>> r = new ArrayList<>();
        String data = DeviceCommand.readData(addr, size);
        data = data.substring(6, 6 + size * 2);
        // The block splits into size/fieldSize fields of fieldSize bytes, and leftover bytes are
        // dropped. Each field's key is its address in uppercase hex without leading zeros, so keys
        // must be written that way to match. Example: addr 0x407000, fieldSize 2, size 6 gives
        // "407000", "407002" and "407004". A fieldSize of 0 throws ArithmeticException.
        for (int i = 0; i < size / fieldSize; i++) {
            String key = String.format("%X", addr + i * fieldSize);
            String v = data.substring(fieldSize * 2 * i, fieldSize * 2 * (i + 1));
            // A key listed twice yields two entries, and results follow address order, not the
            // order of keys.
            for (String s : keys) {
                if (!(TextUtils.isEmpty(key)) && key.equals(s)) {
                    LogModel.i("YT**Y15Model", key + ":" + v);
                    Map map = new HashMap<>();
                    map.put("key", s);
                    map.put("value", v);
                    r.add(map);
                }
            }
        }
        return r;
    }
    public static Bundle readYessInfo(boolean isNfc) throws Exception {
        String data = DeviceCommand.readData(0x407780L, 0x10);
        DeviceCommand.readData(0x407A63L, 1);
        String name;
        // When the first two payload bytes are "0000" the name is "-#-"; otherwise the 16 decoded
        // characters are split into two halves, each prefixed with "YESSF" and joined by '#'.
        if (data.substring(6, 6 + 4).equals("0000")) name = "-#-";
        else {
            String n = hexToText(data.substring(6, 6 + 32));
            name = "YESSF" + n.substring(0, 8) + "#YESSF" + n.substring(8, 8 * 2);
        }
        // This Bundle bypasses parseBundle, so it has no "rule" key, and if it is passed to
        // showAddress, rule reads as false.
        Bundle bundle = new Bundle();
        bundle.putString("date", data.substring(6, 6 + 24));
        bundle.putString("chip", "YESS1");
        bundle.putString("name", name);
        return bundle;
    }
    public static Bundle readYessFInfo(boolean isNfc) throws Exception {
        String data = DeviceCommand.readData(0x407790L, 0x10);
        DeviceCommand.readData(0x407A63L, 1);
        Bundle bundle = new Bundle();
        bundle.putString("date", data.substring(6, 6 + 24));
        String nameHex = data.substring(6, 6 + 32);
        String name = hexToText(nameHex);
        // Unlike readYessInfo, there is no "0000" check and no "chip" entry.
        bundle.putString("name", "YESSF" + name.substring(0, 8) + "#YESSF" + name.substring(8, 16));
        return bundle;
    }
    /**
     * For value 6 (binary 110), bit 1 is true and bit 0 is false; Java masks shift distances to
     * their low five bits.
     */
    public static boolean isBitSet(int value, int bit) {
        if (bit == 0) return (value & 1) > 0;
        return (value >> bit & 1) > 0;
    }
    public static boolean checkStatus81() throws Exception {
        String data = DeviceCommand.readData(0x407B20L, 0x02);
        // True when the first payload byte is anything but "81".
        boolean flag = !"81".equals(data.substring(6, 6 + 2));
        DeviceCommand.readData(0x407A63L, 1);
        return flag;
    }
    public static boolean checkFlagFF() throws Exception {
        String data = DeviceCommand.readData(0x407920L, 0x02);
        // True only for an uppercase "FF" first payload byte; checkFlagFF2 does the same at
        // 0x407921.
        boolean flag = "FF".equals(data.substring(6, 6 + 2));
        touchDevice();
        return flag;
    }
    // Rule codes "20" and "00" use the short name form; any other code uses the dotted form
    private static boolean isOtherRule(String hex) {
        boolean data = true;
        try {
            switch (hex) {
                case "20":
                case "00":
                    data = false;
                    break;
                default:
                    data = true;
            }
        } catch (Exception e) {
            // Switching on a null code throws; it is caught here and treated as the short form.
            e.printStackTrace();
            return false;
        }
        return data;
    }
    public static boolean checkFlagFF2() throws Exception {
        String data = DeviceCommand.readData(0x407921L, 0x02);
        boolean flag = "FF".equals(data.substring(6, 6 + 2));
        touchDevice();
        return flag;
    }
    public static void touchDevice() throws Exception {
        // The reply is dropped; what matters is whether readData throws, which is how resetDevice
        // tells that the device answers again.
        DeviceCommand.readData(0x407B00L, 0x01);
    }
    public static void resetDevice() throws Exception {
        int i = 0;
        // Makes up to 60 tries, each waiting a second before and after syncAfterReset, so it can
        // run for about two minutes. A failed try, including an interrupted sleep, is logged and
        // counted, and after the 60th the method returns normally, just as on success.
        DeviceCommand.writeFrame(0x4076A0L, 2, "8000");
        do {
            try {
                TimeUnit.SECONDS.sleep(1);
                DeviceCommand.syncAfterReset();
                TimeUnit.SECONDS.sleep(1);
                touchDevice();
                break;
            } catch (Exception e) {
                LogModel.i("YT**Y15Model", "e," + i);
                LogModel.printLog("YT**Y15Model", e);
                i++;
            }
        } while (i < 60);
    }
    public static void showAddress(Bundle bundle) {
        // With a null bundle or name, null is still logged and stored as the address.
        String address = null;
        if (bundle != null) {
            String name = bundle.getString("name");
            if (name != null) {
                // Kept for names sorting at or after "MPASF2R8": that name itself compares equal
                // and keeps it, while "MPASF2R7" goes inside.
                address = "4078F0";
                // Names shorter than 8 characters are compared whole. The comparison is case-sensitive,
                // so "MPASF1xx" goes to the inner branch and "MPASF3xx" does not.
                if ("MPASF2R8".compareTo(name.substring(0, Math.min(8, name.length()))) > 0) {
                    // MPASF0
                    if (name.startsWith("MPASF0"))
                        address = "4078F0";
                    else
                        address = "4075C0";
                    // A true "rule" overrides the prefix test, so "MPASF1AB" with rule true still
                    // ends at 4078F0; a missing key reads false.
                    if (bundle.getBoolean("rule"))
                        address = "4078F0";
                }
            }
        }
        LogModel.i("YT**Y15Model", "address:" + address);
        MyApplication.getInstance().setAddress(address);
    }
    /**
     * Callers pass 12 bytes as 24 hex digits; name is their decoded text, and the ninth byte
     * (characters 16 to 18) picks the form. The dotted form splits the 12 characters 9, 2 and the
     * rest, so "ABCDEFGHI12J" becomes "ABCDEFGHI.12.J". In the short form a first byte of "00"
     * gives "-", otherwise the first eight characters. Errors carry the localized retry text plus
     * a code e1 to e5, with the chip name included from e2 on.
     */
    private static Bundle parseBundle(Bundle bundle, boolean isNfc) throws Exception {
        Bundle b = bundle;
        if (b == null)
            throw new Exception(MyApplication.getAppContext().getString(R.string.retry_later) + "-e1");
        String date = b.getString("date");
        if (date == null || date.isEmpty())
            throw new Exception(MyApplication.getAppContext().getString(R.string.retry_later) + b.getString("chip") + "-e2");
        if (date.length() < 24)
            throw new Exception(MyApplication.getAppContext().getString(R.string.retry_later) + b.getString("chip") + "-e3");
        String name = Y15Model.hexToText(date);
        String rule = date.substring(8 * 2, 9 * 2);
        if (Y15Model.isOtherRule(rule)) {
            b.putBoolean("rule", true);
            if (name.isEmpty() || name.length() < 12)
                throw new Exception(MyApplication.getAppContext().getString(R.string.retry_later) + b.getString("chip") + "-e4");
            b.putString("name", name.substring(0, 9) + "." + name.substring(9, 11) + "." + name.substring(11));
        } else {
            b.putBoolean("rule", false);
            if (date.substring(0, 2).equals("00"))
                name = "-";
            else {
                if (name.isEmpty() || name.length() < 12)
                    throw new Exception(MyApplication.getAppContext().getString(R.string.retry_later) + b.getString("chip") + "-e5");
                name = name.substring(0, 8);
            }
            b.putString("name", name);
        }
        return b;
    }
    /**
     * Same derivation as parseBundle, but errors carry only the chip name and "error", and "rule"
     * is stored as a Boolean object.
     */
    private static Map parseMap(Map map, boolean isNfc) throws Exception {
        if (map == null)
            throw new Exception("error");
        String date = (String) map.get("date");
        if (TextUtils.isEmpty(date))
            throw new Exception(map.get("chip") + "error");
        if (date.length() < 24)
            throw new Exception(map.get("chip") + "error");
        String name = Y15Model.hexToText(date);
        String rule = date.substring(8 * 2, 9 * 2);
        if (Y15Model.isOtherRule(rule)) {
            map.put("rule", true);
            map.put("name", name.substring(0, 9) + "." + name.substring(9, 11) + "." + name.substring(11));
        } else {
            map.put("rule", false);
            name = date.substring(0, 2).equals("00") ? "-" : name.substring(0, 8);
            map.put("name", name);
        }
        return map;
    }
}

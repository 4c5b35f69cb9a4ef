/*
 * Converts the byte order of GD32 memory data using JSON memory maps read from the app's assets.
 * patchBlocks picks a map file and group from a hardware address, finds the entry for that
 * address, and reverses each following field in place inside a length-prefixed frame. remapHexData
 * walks the work-area map and rebuilds a hex string, reversing word and long fields and copying
 * the gaps between fields unchanged. Both get their entries through readEntries, which picks a
 * file via loadMapJson and reads it with readAsset, while dataWidth and reverseBytes supply field
 * widths and hex byte swaps. One static logEnabled flag is shared by all calls.
 */
package app.device2;

import android.content.Context;
import android.content.res.AssetManager;

import com.garrilin.smart.utils.LogModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GD32 主芯片类内存地址与显示格式转换器
 */
public abstract class MemoryMapConverter {

    private final static String TAG = "AB**ConvertModel";
    /**
     * Gates the per-field logs in remapHexData and reverseBytes only; patchBlocks logs whatever
     * its value. It starts true and nothing here sets it back once it is cleared.
     */
    private static boolean logEnabled = true;
    /**
     * 按内存映射表将指定地址段中每个字段的字节顺序反转
     *
     * @param data    数据帧，第3个字节为数据长度
     * @param address 硬件地址
     */
    public static byte[] patchBlocks(Context context, byte[] data, String address) {
        // Any exception, such as an index past the end of the frame or a missing JSON key, is
        // logged and the frame is returned, possibly only partly patched.
        try {
            // tmp keeps the original bytes so each reversal reads unmodified data while data is
            // rewritten in place; the caller's own array is changed and returned.
            byte[] tmp = new byte[data.length];
            System.arraycopy(data, 0, tmp, 0, data.length);
            JSONArray array;
            String attr;
            String group;
            // Addresses starting 2002 or 080F use the "20" map file (memory_map40.json), and 2003
            // uses the "60" file; the fifth character picks the JSON group key.
            if (address.startsWith("2002") || address.startsWith("080F")) {
                attr = "20";
                if (address.startsWith("20028") || address.startsWith("080F0")) {
                    // Both aliases become one 8-character address, e.g. "080F0123" becomes
                    // "20028123" in group "28", so it matches the ADDR strings in the map.
                    address = "20028" + address.substring(5, 8);
                    group = "28";
                } else if (address.startsWith("20029") || address.startsWith("080F1")) {
                    address = "20029" + address.substring(5, 8);
                    group = "29";
                } else {
                    group = "2" + address.charAt(4);
                }

            } else if (address.startsWith("2003")) {
                attr = "60";
                group = "3" + address.charAt(4);
            } else {
                // Any other address comes back as the same, untouched array.
                return data;
            }
            array = readEntries(context, attr, group);
            if (array.length() == 0) {
                // An empty array means the file or group key could not be read, so the frame is
                // left as is.
                return data;
            }
            int start = 0;
            int total = 0;
            // 从匹配地址的条目开始，按各条目的 SIZE 依次反转字段字节序，直到覆盖数据长度
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                String oldAddr = jo.getString("ADDR");
                String oldSize = jo.getString("SIZE");
                if (oldAddr.equals(address)) {
                    // Field bytes begin at index 3, after a header whose byte at index 2 is the
                    // payload length, read unsigned so 0x80 to 0xFF give 128 to 255.
                    start = 3;
                    total = data[2] & 0xFF;
                    // As a do-while, at least one field is reversed even when the length byte is
                    // 0.
                    do {
                        // An unknown SIZE gives width 0, which leaves the bytes as they are and
                        // does not advance start.
                        int width = dataWidth(oldSize);
                        for (int j = 0; j < width; j++) {
                            // Mirrors the field within its own span, e.g. width 4 at start 3 gives
                            // data[3]=tmp[6], data[4]=tmp[5], data[5]=tmp[4], data[6]=tmp[3].
                            data[start + j] = tmp[(start + width) - (j + 1)];
                        }
                        start += width;
                        // This moves the outer loop's index too, so the entries used here are not
                        // matched again on their own.
                        i += 1;
                        if (i >= array.length()) {
                            break;
                        }
                        JSONObject joNew = array.getJSONObject(i);
                        joNew.getString("ADDR");
                        oldSize = joNew.getString("SIZE");
                        LogModel.i(TAG, "round,start" + start + ">>total" + total + "3");
                    } while (start < total + 3);
                }
            }
        } catch (Exception e) {
            LogModel.i(TAG, e.getMessage());
        }
        return data;
    }

    /**
     * Maps a map SIZE symbol to a byte count; any symbol not listed returns 0.
     */
    private static int dataWidth(String symbol) {
        switch (symbol) {
            case "4L":
            case "L":
            case "softT":
                return 4;
            case "W":
                return 2;
            case "B":
                return 1;
        }
        return 0;
    }

    /**
     * GD32工作区数据排序
     * @param originalHex 原始数据
     * @return 排序后数据
     */
    public static String remapHexData(Context context,String originalHex) {
        // Turns logging off for this and every later call, since logEnabled is static.
        logEnabled = false;
        StringBuilder remappedData = new StringBuilder();
        try {
            // Work-area entries come from the "Data" object's "GD32" array in memory_map.json; the
            // group argument is not used for this file.
            JSONArray dataArray = readEntries(context,"00", "00");
            int currentIndex = 0;

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject entry = dataArray.getJSONObject(i);
                String gd32 = entry.getString("GD32");
                String size = entry.getString("SIZE");

                // Characters 4 to 8 of the GD32 address are a hex byte offset, doubled to index
                // hex characters, e.g. "20000010" gives 0x0010 = 16 and keyIndex 32.
                int keyIndex = Integer.parseInt(gd32.substring(4, 8), 16) * 2;
                if (currentIndex == keyIndex) {
                    // B copies 2 hex characters as they are, W and L reverse 4 and 8; any other
                    // SIZE appends nothing and leaves currentIndex where it was.
                    switch (size) {
                        case "B":
                            currentIndex = keyIndex + 2;
                            String tmp = originalHex.substring(keyIndex, currentIndex);
                            if (logEnabled) {
                                LogModel.i(TAG, gd32 + "," + tmp);
                            }
                            remappedData.append(tmp);
                            break;
                        case "W":
                            currentIndex = keyIndex + 4;
                            tmp = reverseBytes(originalHex.substring(keyIndex, currentIndex));
                            if (logEnabled) {
                                LogModel.i(TAG, gd32 + "," + tmp);
                            }
                            remappedData.append(tmp);
                            break;
                        case "L":
                            currentIndex = keyIndex + 8;
                            tmp = reverseBytes(originalHex.substring(keyIndex, currentIndex));
                            if (logEnabled) {
                                LogModel.i(TAG, gd32 + "," + tmp);
                            }
                            remappedData.append(tmp);
                            break;
                    }
                } else {
                    if (logEnabled) {
                        LogModel.i(TAG, gd32 + "," + size);
                    }
                    // Copies the skipped hex between the last field and this entry unchanged; hex
                    // after the last entry's field is not appended.
                    remappedData.append(originalHex.substring(currentIndex, keyIndex));
                    currentIndex = keyIndex;
                    // Steps back so the same entry is handled again, now matching currentIndex.
                    i--;
                }
            }
        } catch (Exception e) {
            // A keyIndex behind currentIndex, or beyond the input, makes substring throw; the text
            // built so far is returned.
            LogModel.i(TAG, e.toString());
        }
        return remappedData.toString();
    }

    /**
     * 反转十六进制字符串
     * @param originalHex 原始字符串
     * @return 反转后的十六进制字符串
     */
    public static String reverseBytes(String originalHex) {
        // Lengths other than 4, 8 and 9 are returned unchanged.
        String reversedHex = originalHex;
        switch (originalHex.length()) {
            case 4:
                // Swaps the two bytes, e.g. "1234" becomes "3412".
                reversedHex = originalHex.substring(2, 4) + originalHex.substring(0, 2);
                break;
            case 8:
                // Reverses four bytes, e.g. "12345678" becomes "78563412".
                reversedHex = originalHex.substring(6, 8) + originalHex.substring(4, 6) +
                        originalHex.substring(2, 4) + originalHex.substring(0, 2);
                break;
            case 9:
                // Keeps the first four characters, swaps the next two byte pairs and drops the
                // ninth, e.g. "ABCDEFGHI" becomes "ABCDGHEF".
                reversedHex = originalHex.substring(0, 4) + originalHex.substring(6, 8) +
                        originalHex.substring(4, 6);
                break;
        }

        if (logEnabled) {
            LogModel.i(TAG, originalHex + "," + reversedHex);
        }
        return reversedHex;
    }

    /**
     * 从 assets 中读取 JSON 文件并解析为 JSONArray
     * @param attr 属性字符串，用于判断读取的文件类型
     * @param strArr 数组类型字符串，用于决定从 JSON 的哪个部分解析
     * @return 从 JSON 文件中提取的 JSONArray
     */
    private static JSONArray readEntries(Context context,String attr, String strArr) {
        // Empty text from a missing or unreadable asset leads to an empty array, which callers
        // treat as nothing to do.
        String param = loadMapJson(context, attr);
        JSONArray array = new JSONArray();

        if (!"".equals(param)) {
            try {
                JSONObject jo = new JSONObject(param);
                // The "00" file nests its entries under Data.GD32; the other files keep top-level
                // arrays keyed by group, such as "28" or "3" plus a digit.
                if (attr.equals("00")) {
                    JSONObject dataObject = jo.getJSONObject("Data");
                    array = dataObject.getJSONArray("GD32");
                } else {
                    array = jo.getJSONArray(strArr);
                }
            } catch (Exception e) {
                // A parse error or missing key is logged, and the empty array made above is
                // returned.
                LogModel.i(TAG, e.toString());
            }
        }
        return array;
    }

    /**
     * 读取文件
     * @param fileName      文件名
     * @param context       上下文
     * @return String       內容
     */
    public static String readAsset(String fileName, Context context) {
        // Returns "" when the asset cannot be opened or read, which loadMapJson and readEntries
        // check for.
        String json = "";
        try {
            StringBuilder sb = new StringBuilder();
            AssetManager am = context.getAssets();
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName)));
            try {
                String next;
                // readLine drops line terminators, so the lines are joined with no separators;
                // this is harmless for JSON but changes any other text.
                while ((next = br.readLine()) != null) {
                    sb.append(next);
                }
            } finally {
                br.close();
            }
            json = sb.toString();
        } catch (IOException e) {
            LogModel.printLog(TAG, e);
        }
        return json;
    }

    /**
     * 加载对应属性的 JSON 文件
     * @param attr 属性字符串
     * @return 对应的 JSON 文件内容字符串
     */
    private static String loadMapJson(Context context, String attr) {
        String fileName;

        switch (attr) {
            case "00":
                fileName = "gd32/memory_map.json";
                break;
            case "60":
                fileName = "gd32/memory_map60.json";
                break;
            // "20" and any unlisted attr both load memory_map40.json.
            case "20":
                fileName = "gd32/memory_map40.json";
                break;
            default:
                fileName = "gd32/memory_map40.json";
        }

        String param = MemoryMapConverter.readAsset(fileName, context);
        if ("".equals(param)) {
            return "";
        }
        return param;
    }
}

package com.garrilin.step.ttoperator.util;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.step.tool.bind.ByteProtoUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 协议
 */
public class Protocol {

    private static final String TAG = "YT**Protocol";
    /** 起始符 */
    private static final char STX = '\u0002';
    /** 结束符 */
    private static final char ETX = '\u0003';

    public static String calcSum(String sumStr) {
        char sum = 0;
        for (int i = 0; i < sumStr.length(); i++) {
            sum = (char) (sum ^ sumStr.charAt(i));
        }
        return String.format("%02X", sum & 0xFF);
    }

    public static void main(String[] args) {
        String frame = Protocol.packageFrame("A0");
        byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        System.out.println(ByteUtil.bytesToHexString(bytes));
    }
    /**
     *
     * 协议包装
     * @param value
     * @param crc 未使用，结尾固定追加0xF6
     * @return
     */
    public static String packageFrame(String value,int crc) {
        StringBuilder sb = new StringBuilder(value);
        byte[] datas = {(byte) 0xF6};
        Charset charset = StandardCharsets.ISO_8859_1;
        try {
            sb.append(new String(datas,charset));
        }catch (Exception e){
            e.printStackTrace();
        }
        String body = sb.toString();
        String frame = STX + "FF" + body + calcSum("FF" + body) + ETX;
        LogModel.i(TAG,"frame,"+frame);
        return frame;
    }

    /**
     *
     * 协议包装
     * @param value
     * @return
     */
    public static String packageFrame(String value) {
       return packageFrame(value,0xF6);
    }

    /**
     * 协议高低字节交换
     * @param value
     * @return
     */
    public static String swapStr(String value) {
        int end = value.length();
        StringBuffer sb = new StringBuffer(end);
        for (int i = end - 2; i >= 0; i -= 2) {
            sb.append(value.substring(i, i + 2));
        }
        return sb.toString();
    }

    /**
     * 在字符串前面补指定字符到指定长度
     * @param dataStr
     * @param symbol
     * @param length
     * @return
     */
    public static String addSymbol(String dataStr,String symbol, int length) {
        if (dataStr != null && dataStr.length() < length) {
            int count = length - dataStr.length();
            for (int i = 0; i < count; i++) {
                dataStr = symbol + dataStr;
            }
        }
        return dataStr;
    }

    /**
     * 字符串前面补零到指定长度
     * @param dataStr
     * @return
     */
    public static String addZero(String dataStr, int length) {
        return addSymbol(dataStr, "0", length);
    }

    /**
     * 将十进制转换为ASCII
     *
     * @param value 原始数据
     * @param length 要转换成的长度
     * @return
     */
    public static String decimalToAscii(int value, int length) {
        String hex = Integer.toHexString(value);
        hex = addZero(hex, length);
        return ByteProtoUtil.reverse(hex).toUpperCase();
    }

    public static int asciiToDecimal(String value) {
        return Integer.parseInt(ByteProtoUtil.reverse(value),16);
    }
}

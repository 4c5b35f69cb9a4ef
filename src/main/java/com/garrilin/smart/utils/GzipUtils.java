/*
 * Reads an OkHttp response body into a UTF-8 string, gunzipping it only when its first two bytes
 * are the GZIP magic number; any exception leaves the result null.
 */
package com.garrilin.smart.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;

public class GzipUtils {

    private static final String TAG = "YT**GzipUtils";

    public static String getJsonStringFromGZIP(Response response) {
        String responseJson = null;
        try {
            InputStream is = response.body().byteStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            //设置标记
            bis.mark(2);
            //取前两个字节
            byte[] header = new byte[2];
            int result = bis.read(header);
            //重置输入流
            bis.reset();
            //判断是否是GZIP格式
            int headerData = getShort(header);
            //Gzip 流 的前两个字节是 0x1f8b
            if(result != -1 && headerData == 0x1f8b) {
                is = new GZIPInputStream(bis);
            }else {
                is = bis;
            }
            InputStreamReader reader = new InputStreamReader(is, "utf-8");
            char[] data = new char[100];
            int readSize;
            StringBuilder sb = new StringBuilder();

            // Reads in 100-char chunks until read returns -1 at end of stream.
            while((readSize = reader.read(data)) > 0){
                sb.append(data, 0, readSize);
            }
            responseJson = sb.toString();
            bis.close();
            reader.close();
        } catch (Exception e) {
        }
        return responseJson;
    }

    private static int getShort(byte[] data) {
        // Combines the bytes big-endian: 0x1f and 0x8b give (0x1f << 8) | 0x8b = 0x1f8b, and the
        // mask stops the second byte from sign-extending.
        return (data[0]<<8) | data[1]&0xFF;
    }
}

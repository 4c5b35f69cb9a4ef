package com.garrilin.step.tool;

import android.content.Context;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts and the date texts of the SYS screens.
 */
public class ToastUtils {

    private static final String FULL = "yyyy-MM-dd HH:mm:ss";

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String parseTime(long millis) {
        return parseTime(millis, FULL);
    }

    public static String parseTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /** A "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text in outPattern; null when it is neither. */
    public static String parseTimeStr(String src, String outPattern) {
        String out = parseTimeStr(src, outPattern, FULL);
        return out != null ? out : parseTimeStr(src, outPattern, "yyyy-MM-dd");
    }

    /** src read with inPattern and written with outPattern; null when src does not fit. */
    public static String parseTimeStr(String src, String outPattern, String inPattern) {
        try {
            return new SimpleDateFormat(outPattern, Locale.CHINA).format(parseMillions(src, inPattern));
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public static Date parseMillions(String src, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setLenient(false);
        return format.parse(src);
    }
}

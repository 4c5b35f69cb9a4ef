/*
 * Returns the current time as "yyyy-MM-dd HH:mm:ss" text, using a date format supplied by the
 * utility library.
 */
package com.garrilin.mnk.tools;

import com.blankj.utilcode.util.TimeUtils;

import java.text.SimpleDateFormat;

// 日期转换类
public abstract class DateUtils {
    public static String getNowDateString() {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = TimeUtils.getSafeDateFormat(dateFormat);
        return format.format(TimeUtils.getNowDate());
    }
}

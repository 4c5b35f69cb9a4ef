/*
 * Static logging facade. getMsg turns a Message or String into display text with the
 * java.lang.Exception: prefix removed. The level methods d, v, w, i and e take a tag and a
 * message. printEx and printLog pass each stack frame of an exception to i.
 */
package com.garrilin.smart.utils;

import android.os.Message;

public class LogModel {

    public static String getMsg(Message msg) {
        String result = "-12";
        try {
            // A null Message gives "-11"; a null obj throws inside the try and leaves "-12".
            // replaceAll treats the prefix as a regular expression.
            result = (msg == null) ? "-11" : msg.obj.toString().replaceAll("java.lang.Exception:", "").trim();
        } catch (Exception e) {
        }
        return result;
    }

    public static String getMsg(String msg) {
        String result = "-22";
        try {
            // A null String gives "-21".
            result = (msg == null) ? "-21" : msg.replaceAll("java.lang.Exception:", "").trim();
        } catch (Exception e) {
        }
        return result;
    }

    public static void d(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void printEx(String tag, Exception e) {
        try {
            // Each frame becomes one line such as File=Foo.java Line=42 Method=run, followed by
            // the exception's toString; a failure while walking, including a null e, logs that
            // error instead.
            for (int i=0; i < e.getStackTrace().length; i++){
                StackTraceElement element = e.getStackTrace()[i];
                String str = "File=" + element.getFileName()
                        + "\t Line=" + element.getLineNumber()
                        + "\t Method=" + element.getMethodName();
                i(tag, str);
            }
            i(tag, e.toString());
        } catch (Exception e1) {
            i(tag, e1.toString());
        }
    }

    public static void printLog(String tag, Exception e) {
        try {
            for (int i=0; i < e.getStackTrace().length; i++){
                StackTraceElement element = e.getStackTrace()[i];
                String str = "File=" + element.getFileName()
                        + "\t Line=" + element.getLineNumber()
                        + "\t Method=" + element.getMethodName();
                i(tag, str);
            }
            i(tag, e.toString());
        } catch (Exception e1) {
            i(tag, e1.toString());
        }
    }

}

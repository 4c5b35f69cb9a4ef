/*
 * Static helpers that read device and package data from a Context: the Android ID, the version
 * name and code, and whether this app's process is in the foreground. Each of the first three logs
 * and falls back to a default when its lookup throws.
 */
package com.garrilin.smart.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import java.util.List;

public class AppUtils {

    protected static final String TAG = "YT**AppUtils";

    @SuppressLint("HardwareIds")
    public static String getPhoneId(Context context) {
        // Stays null when reading ANDROID_ID throws.
        String androidID = null;
        try {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        return androidID;
    }

    /**
     * 获取版本号名称
     **/
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        LogModel.i(TAG, "verName:" + verName);
        return verName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        return versionCode;
    }

    /**
     * Only the process whose name equals the package name is checked. Any importance other than
     * IMPORTANCE_FOREGROUND counts as background. If no such process is listed, the loop ends and
     * false is returned, so the app is treated as foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    LogModel.d(TAG, context.getPackageName() + " 后台");
                    return true;
                } else {
                    LogModel.d(TAG, appProcess.processName + " 前台");
                    break;
                }
            }
        }
        return false;
    }

}

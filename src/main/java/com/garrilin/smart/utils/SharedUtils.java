/*
 * Holds key names for values kept in SharedPreferences and opens the one private preference file
 * "SP_YT" where callers read and write them.
 */
package com.garrilin.smart.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

//SharedPreferences

@SuppressLint({"SdCardPath", "DefaultLocale"})
public class SharedUtils {
    private final String TAG = SharedUtils.class.getSimpleName();

    // Keys are plain strings used as entry names; a reader finds a value only under the exact key
    // it was written with.
    public static String SYNC_TIME="SYNC_TIME";
    public static String START_TIME="START_TIME";
    public static String VERSION_SP="VERSION_SP";

    public static String REMEMBER_PWD_SP ="REMEMBER_PWD_SP";
    public static String ACCOUNT_SP="ACCOUNT_SP";
    public static String PASSWORD_SP ="PASSWORD_SP";

    public static String PASSWORD_ERRORS ="PASSWORD_ERRORS";


    public static SharedPreferences getUtils(Context mContext) {

        // Any Context of the app opens the same named file, so all callers share these values.
        return mContext.getSharedPreferences("SP_YT", Context.MODE_PRIVATE);
    }

}

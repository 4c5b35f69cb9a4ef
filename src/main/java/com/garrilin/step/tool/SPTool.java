package com.garrilin.step.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrilin.smart.app.MyApplication;

/**
 * The SYS module's settings (authority level, login time, lift number, board version). A value is
 * read back in the type of the default given.
 */
public class SPTool {

    private static final String NAME = "step_config";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = sp(context);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    public static String getLiftId() {
        return (String) get(MyApplication.getAppContext(), "liftId", "");
    }

    public static void putBordVersionName(String name) {
        put(MyApplication.getAppContext(), "bordVersionName", name);
    }

    public static String getBordVersionName() {
        return (String) get(MyApplication.getAppContext(), "bordVersionName", "");
    }
}

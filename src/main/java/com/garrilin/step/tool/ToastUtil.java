package com.garrilin.step.tool;

import android.widget.Toast;

import com.garrilin.smart.app.MyApplication;

/** A short toast on the application context, for callers on the UI thread that hold no context. */
public class ToastUtil {

    public static void showToast(String message) {
        Toast.makeText(MyApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
}

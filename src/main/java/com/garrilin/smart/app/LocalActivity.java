/*
 * Base activity for the app's screens. onCreate lets the orientation follow the system except on
 * API 26, keeps the screen on, marks TimerManager status 1, sets the window background from the
 * theme id and registers the activity with AppExiter, which onDestroy undoes. It also holds one
 * waiting dialog that showProgressDialog replaces and hideProgressDialog dismisses.
 */
package com.garrilin.smart.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.widget.DialogWait;
import com.garrilin.ytsmartopen.R;

import common.AppExiter;
import common.TimerManager;

/**
 * 基类
 *
 * @File: com.garrilin.smart.app.LocalActivity.java
 * @Description: 基类
 */
@SuppressLint("Registered")
public abstract class LocalActivity extends AppCompatActivity {
    public Context context;
    private DialogWait progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不休眠
        // Subclasses and the dialog builder use this field as their Context.
        context = this;
        // A failure reading or setting the timer status is only logged, so creation goes on.
        try {
            LogModel.i("YT**LocalA", "Status:" + TimerManager.getInstance().getStatus());
            TimerManager.getInstance().setStatus(1);
        } catch (Exception e) {
            LogModel.printLog("YT**LocalA", e);
        }
        View view = getWindow().getDecorView();
        // The theme id is set to 1 just before it is read, so the switch takes case 1 and uses
        // bg_01.
        MyApplication.getInstance().setThemeId(1);
        switch (MyApplication.getInstance().getThemeId()) {
            case 1:
                view.setBackgroundResource(R.mipmap.bg_01);
                break;
            case 2:
                view.setBackgroundResource(R.mipmap.bg_02);
                break;
            default:
                break;
        }

        AppExiter.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppExiter.removeActivity(this);
    }


    /**
     * The reference is kept, so a later showProgressDialog still replaces it.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showProgressDialog(String message) {
        // Any earlier dialog is dismissed and dropped first, so this activity holds at most one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        progressDialog = new DialogWait.DialogWaitBuilder(context)
                .setMessage(message)
                .create();
        progressDialog.show();
        progressDialog.applyWindowLayout(context);
    }
}

/*
 * Shows a crash message, stores the crash data and ends the whole app after a two-second
 * countdown. onCreate sets the layout, binds the two text views, reads the "show" and "data"
 * extras and then starts the countdown, which needs all of these steps done first. The back key is
 * swallowed so the countdown runs to its end, and onDestroy cancels the timer if the screen goes
 * away first.
 */
package com.garrilin.smart.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garrilin.ytsmartopen.R;

import common.AppExiter;

import app.database.UniversalDataStore;

/**
 * 程序错误提示
 *
 * @File: com.garrilin.smart.app.CrashActivity.java
 * @Description: 程序错误提示
 */
public class CrashActivity extends Activity {


    private String showMessage, dataMessage;

    private TextView promptView;
    private TextView crashView;
    private CountDownTimer countDownTimer;

    private void startCountdown() {
        crashView.setText(showMessage);
        // Stored once, before the countdown begins, under "2000" and "CRASH"; a missing extra is
        // passed as null.
        UniversalDataStore.saveUniversalData("2000", "CRASH", dataMessage);
        countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Seconds are truncated, so 1999 ms left shows 1.
                promptView.setText(getString(R.string.retry) + String.format(getString(R.string.count_down_s), String.valueOf((int) (millisUntilFinished / 1000))));
            }

            @Override
            public void onFinish() {
                // 关闭所有界面并结束进程
                AppExiter.finishAll();
                // After every tracked activity is finished the process kills itself, with
                // System.exit(1) as a second stop.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }.start();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            showMessage = intent.getStringExtra("show");
            dataMessage = intent.getStringExtra("data");
        }
    }

    private void bindViews() {
        promptView = (TextView) findViewById(R.id.tv_prompt);
        crashView = (TextView) findViewById(R.id.tv_crash);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup, super.onCreate included, sits in one try, so a failure is only printed
        // and the steps after it are skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_crash);
            bindViews();
            readIntent();
            startCountdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}

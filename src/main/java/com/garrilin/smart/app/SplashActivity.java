/*
 * Shows the splash layout for 200 ms, sets the shared TimerManager status to 1, then starts
 * PermitActivity and finishes so that Back does not return here.
 */
package com.garrilin.smart.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilin.ytsmartopen.R;

import common.TimerManager;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ImageView splashImage = findViewById(R.id.iv_sp);
        splashImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, PermitActivity.class);
                // The status is set before startActivity, so it is already in place when
                // PermitActivity starts.
                TimerManager.getInstance().setStatus(1);
                startActivity(intent);
                finish();
            }
        }, 200);
    }
}

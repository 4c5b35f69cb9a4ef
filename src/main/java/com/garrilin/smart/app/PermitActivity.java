/*
 * Shows the splash layout while asking in turn for storage, location and phone-state permissions,
 * then opens LoginActivity. onResume asks for the first group still missing, and
 * onRequestPermissionsResult marks denied groups so they are skipped later. Once checkPermissions
 * has nothing left to ask, permitGranted is set. A Timer started in onCreate polls that flag on
 * its own thread and posts message 1 to the main-thread handler, which launches the login screen.
 * onDestroy clears the flag and cancels the timer.
 */
package com.garrilin.smart.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.yt.activity.LoginActivity;
import com.garrilin.ytsmartopen.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PermitActivity extends AppCompatActivity {
    private static final String TAG = "YT**PermitActivity";
    private ImageView splashImage;
    private Timer timer;
    private boolean permitGranted;
    /**
     * Bound to the main looper so that work sent from the Timer thread runs on the UI thread:
     * message 1 starts the login screen, 90 shows msg as a long toast, and other codes are
     * ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {//activity已结束的情况下
                return;
            }
            switch (msg.what) {
                case 1:
                    // The launch waits a further 200 ms, and finish() removes this screen so that
                    // Back does not return to it.
                    splashImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PermitActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 200);
                    break;
                case 90:
                    ToastUtils.showLong(PermitActivity.this, msg);
                    break;
                default:

            }
        }
    };
    /**
     * Runs on the Timer thread every 10 ms, starting 1 s after onCreate, and does nothing while
     * permitGranted is false.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (permitGranted) {
                // Counts from 5 down to 0, sleeping 20 ms per step: at i == 1, about 80 ms in, it
                // clears the flag and posts message 1, and the pass ends after about 120 ms.
                // Clearing the flag stops later runs from posting again unless onResume sets it
                // once more.
                for (int i = 5; i >= 0; i--) {
                    LogModel.i(TAG, "i," + i);
                    if (i == 1) {
                        permitGranted = false;
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                    try {
                        TimeUnit.MILLISECONDS.sleep(4 * 5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // True means no request was sent, so each group is either granted or was denied before.
        // False leaves the flag untouched, and the next resume after the dialog checks again.
        boolean b = checkPermissions();
        if (b) {
            permitGranted = true;
        }
        LogModel.i(TAG, "checkPermission:" + b);
    }

    //权限
    private boolean storagePermitted = true;
    /**
     * Each flag stays true until the user denies its group, after which checkPermissions stops
     * asking for it.
     */
    private boolean coarseLocationPermitted = true;
    private boolean fineLocationPermitted = true;
    private boolean phoneStatePermitted = true;
    /**
     * These codes tell onRequestPermissionsResult which group a result belongs to.
     */
    private final int storageRequestCode = 4225;
    private final int coarseLocationRequestCode = 4226;
    private final int fineLocationRequestCode = 4227;
    private final int phoneStateRequestCode = 4228;

    /**
     * 检查并申请权限；被用户拒绝过的权限不再申请
     *
     * @return true 没有需要申请的权限
     * false 已发出权限申请
     */
    private boolean checkPermissions() {
        // Only one group is requested per call, in the order storage, coarse location, fine
        // location, phone state. For example, with storage granted and coarse location missing,
        // the call requests coarse location and returns false.
        try {
            if (storagePermitted && ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(PermitActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                return false;
            }
            if (coarseLocationPermitted && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PermitActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, coarseLocationRequestCode);
                return false;
            }
            if (fineLocationPermitted && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PermitActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, fineLocationRequestCode);
                return false;
            }
            if (phoneStatePermitted && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PermitActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, phoneStateRequestCode);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception is treated as nothing to request, so the splash still moves on.
            LogModel.d(TAG, e.toString());
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // One denied entry marks the whole group as refused. An empty grantResults leaves the flag
        // true, so that group is asked for again.
        if (requestCode == storageRequestCode) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    storagePermitted = false;
                    break;
                }
            }
        } else if (requestCode == coarseLocationRequestCode) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    coarseLocationPermitted = false;
                    break;
                }
            }
        } else if (requestCode == fineLocationRequestCode) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    fineLocationPermitted = false;
                    break;
                }
            }
        } else if (requestCode == phoneStateRequestCode) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    phoneStatePermitted = false;
                    break;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashImage = findViewById(R.id.iv_sp);
        timer = new Timer();
        // Waits 1000 ms, then runs with a 10 ms fixed delay between the end of one run and the
        // start of the next.
        timer.schedule(timerTask, 1000, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Prevents any new message 1 from this instance. A message already queued is dropped by
        // the handler's isFinishing check.
        this.permitGranted = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

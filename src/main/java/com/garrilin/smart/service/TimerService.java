/*
 * Runs a periodic data-sync check while the app is in the foreground. Each start compares the time
 * since the stored START_TIME with the SYNC_TIME interval in hours. When that interval has passed,
 * it records a new start time and either uploads all data through DbUploader on a worker thread
 * or, without network, opens BackActivity. Each foreground run then sets a one-shot exact alarm 30
 * seconds ahead targeting TimerReceiver; in the background that alarm is cancelled.
 */
package com.garrilin.smart.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.garrilin.smart.utils.AppUtils;
import com.garrilin.smart.utils.LogModel;
import app.device.YtUtils;
import com.garrilin.smart.utils.SharedUtils;
import com.garrilin.yt.activity.BackActivity;

import app.sync.DbUploader;

/**
 * 定时器任务
 **/
public class TimerService extends Service {

    /** 设置定时开始 **/
    public void startAlarm() {
        try {
            Intent intent = new Intent(this, TimerReceiver.class);
            // FLAG_IMMUTABLE with request code 0 identifies this PendingIntent; stopAlarm must
            // build the same one for cancel to find it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // 30秒后启动
            long triggerAtTime = SystemClock.elapsedRealtime() + 1000 * 30;
            if (alarmManager != null) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
            }
        } catch (Exception e) {
            LogModel.d("YT**TimerService", "startAlarm: " + e.toString());
        }
    }

    /** 关闭定时 **/
    public void stopAlarm() {
        try {
            //PendingInten 通过这个可以找到Intent来控制
            Intent intent = new Intent(this, TimerReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
            LogModel.d("YT**TimerService", "Alarm is Canceled.");
        } catch(Exception e) {
            LogModel.printLog("YT**TimerService", e);
            LogModel.d("YT**TimerService", "stopAlarm: " + e.toString());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            boolean background = AppUtils.isBackground(this);
            LogModel.d("YT**TimerService", "isBackground：" + background);
            if (!background) {
                SharedPreferences preferences = SharedUtils.getUtils(this);
                long startTime = preferences.getLong(SharedUtils.START_TIME, 0);
                // START_TIME defaults to 0 when none is stored, so that first check always passes;
                // SYNC_TIME defaults to 8 hours.
                int syncTime = preferences.getInt(SharedUtils.SYNC_TIME, 8);
                LogModel.d("YT**TimerService", "current：" + (System.currentTimeMillis() - startTime));
                // The long literal keeps the product from overflowing int: 8 hours gives
                // 28,800,000 ms, while syncTime * 3600000 computed as int would wrap from 597
                // hours up.
                if (System.currentTimeMillis() - startTime > syncTime * 3600000L) {
                    //更新启动时间
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong(SharedUtils.START_TIME, System.currentTimeMillis());
                    editor.apply();
                    //上传数据
                    if (YtUtils.isNetworkAvailable(this)) {
                        Thread thread = new Thread(() -> {
                            try {
                                Thread.sleep(100);
                                DbUploader.uploadAll(TimerService.this);
                                Thread.sleep(100);
                            } catch (Exception e) {
                                LogModel.printLog("YT**TimerService", e);
                            }
                        });
                        thread.start();
                    } else {
                        Intent intent2 = new Intent(this, BackActivity.class);
                        // NEW_TASK is needed because the activity is started from a Service
                        // context rather than an Activity.
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                    }
                }
                // Rescheduled whether or not a sync ran, so the check repeats every 30 seconds
                // while in the foreground.
                startAlarm();
            } else {
                stopAlarm();
            }
        } catch (Exception e) {
            LogModel.printLog("YT**TimerService", e);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

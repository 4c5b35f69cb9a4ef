/*
 * Runs a self-rearming heartbeat while the app is in the foreground. Each start counts one tick on
 * a worker thread and sets a one-shot exact alarm five seconds ahead. That alarm's broadcast
 * reaches HeartReceiver, which starts this service again. Every fourth tick resets the shared
 * HeartCounter and, in mode 15 with a connected serial port, calls Y15Model.readMfgCode. When
 * AppUtils reports the app in the background, the pending alarm is cancelled instead and the loop
 * stops.
 */
package com.garrilin.smart.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.AppUtils;
import com.garrilin.smart.utils.LogModel;

import java.util.concurrent.atomic.AtomicInteger;

import app.device.Y15Model;

public class HeartService extends Service {

    /** 设置定时开始 **/
    public void startAlarm() {
        try {
            Intent intent = new Intent(this, HeartReceiver.class);
            //Flag_Update_Current应该是指如果PendingIntent已经存在，则保留它并只更新它的Intent的Extra部分
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // 5秒后启动
            long triggerAtTime = SystemClock.elapsedRealtime() + 1000 * 5;
            if (alarmManager != null) {
                // The alarm fires once, timed from boot and waking the device, so onStartCommand
                // must call startAlarm on each run to keep the loop going.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
            }
        } catch (Exception e) {
            LogModel.d("YT**HeartService", "startAlarm: " + e);
        }
    }

    /** 关闭定时 **/
    public void stopAlarm() {
        try {
            //PendingInten 通过这个可以找到Intent来控制
            Intent intent = new Intent(this, HeartReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
        } catch (Exception e) {
            LogModel.d("YT**HeartService", "stopAlarm: " + e);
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
            LogModel.d("YT**HeartService", "isBackground：" + background);
            if (!background) {
                // The count and serial read run on their own thread rather than the main thread
                // that onStartCommand is called on.
                Thread thread = new Thread(() -> {
                    HeartCounter.getInstance().increment();
                    int at = HeartCounter.getInstance().getCount();
                    LogModel.d("YT**HeartService", "at：" + at);
                    // After increment the count runs 1, 2, 3, 4; at 4 the counter is replaced by a
                    // new zero one, so the read happens on every fourth heartbeat, roughly 20
                    // seconds at 5-second spacing.
                    if (at > 3) {
                        HeartCounter.getInstance().setCounter(new AtomicInteger(0));
                        if (MyApplication.getInstance().getMode() == 15) {
                            ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
                            if (serialPort != null && serialPort.getConnectionStatus()) {
                                try {
                                    Y15Model.readMfgCode();
                                } catch (Exception e) {
                                    LogModel.printLog("YT**HeartService", e);
                                }
                            }
                        }
                    }
                });
                thread.start();
                startAlarm();
            } else {
                // In the background no new alarm is set and any pending one is cancelled, so
                // heartbeats stop.
                stopAlarm();
            }
        } catch (Exception e) {
            LogModel.printLog("YT**HeartService", e);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

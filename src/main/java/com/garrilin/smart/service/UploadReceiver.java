/*
 * Uploads all stored data when the broadcast arrives and network is available, then cancels its
 * own retry alarm and clears the shared AppConfig.alarmManager. Without network, it reschedules
 * itself five minutes later through that same manager.
 */
package com.garrilin.smart.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garrilin.smart.utils.LogModel;
import app.device.YtUtils;

import app.config.AppConfig;
import app.sync.DbUploader;

public class UploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogModel.d( "UploadReceiver", "UploadReceiver：start");
        if (YtUtils.isNetworkAvailable(context)) {
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(100);
                    DbUploader.uploadAll(context);
                    Thread.sleep(100);
                } catch (Exception e) {
                    LogModel.printLog("UploadReceiver", e);
                }
            });
            thread.start();
            //网络连接成功后，关闭重复提醒
            Intent upIntent = new Intent(context, UploadReceiver.class);
            // Built with the same target and request code 0 as the retry alarm below, so cancel
            // removes that pending retry.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, upIntent, PendingIntent.FLAG_IMMUTABLE);
            if (AppConfig.alarmManager != null) {
                AppConfig.alarmManager.cancel(pendingIntent);
                // Clearing the field ends retries: the else branch only reschedules while
                // AppConfig.alarmManager is non-null.
                AppConfig.alarmManager = null;
            }
        } else {
            //网络连接失败，五分钟后重启发广播
            if (AppConfig.alarmManager != null) {
                Intent upIntent = new Intent(context, UploadReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, upIntent, PendingIntent.FLAG_IMMUTABLE);
                // 1000 * 60 * 5 = 300,000 ms after now on the boot-relative clock.
                long triggerAtTime = SystemClock.elapsedRealtime() + 1000 * 60 * 5;
                AppConfig.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
            }
        }
    }
}

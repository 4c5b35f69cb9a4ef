package com.garrilin.smart.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of TimerService's 30-second alarm: starts the service again, which checks the re-sync
 * period and re-arms the alarm.
 */
public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = new Intent(context, TimerService.class);
        context.startService(newIntent);
    }
}

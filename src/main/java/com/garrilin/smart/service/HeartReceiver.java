/*
 * Receives the alarm broadcast that HeartService schedules and restarts that service, so each
 * alarm runs one heartbeat and schedules the next.
 */
package com.garrilin.smart.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = new Intent(context, HeartService.class);
        context.startService(newIntent);
    }
}

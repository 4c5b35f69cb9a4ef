/*
 * Checks runtime permissions for storage and for Bluetooth scanning, and when any is missing,
 * posts a long toast through the caller's Handler and asks the system for the whole group. Each
 * check returns true only if every permission of its group is already granted. Otherwise it
 * returns false after issuing the request and sleeping 100 ms, so the return value never reflects
 * the user's answer; that answer reaches the Activity's permission-result callback under the
 * request code. The Context passed in must be an Activity, because the request casts it.
 */
package com.garrilin.smart.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermitUtils {

    private static final String TAG = "YT**PermitUtils";

    /**
     * Request codes sent with the storage and Bluetooth requests so the result callback can tell
     * them apart; the location request before Android 12 uses 16 instead.
     */
    private static final int RW_CODE = 6001;
    private static final int BT_CODE = 6002;

    public static boolean checkRWPermission(final Context context, Handler handler)
    {
        boolean bRet = false;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            bRet = true;
        }else{
            // The toast is posted rather than shown directly, so it runs on the Handler's thread
            // even when this check is called from another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(context,"权限不足（BT）");
                }
            });

            // Shows the system dialog asynchronously; the call returns before the user answers.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RW_CODE);
            try {
                // Blocks the calling thread for 100 ms; an interruption is only printed, and false
                // is still returned.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public static boolean checkBTPermission(final Context context,Handler handler)
    {
        boolean bRet = false;
        // From API 31 Bluetooth access is split into SCAN, ADVERTISE and CONNECT runtime
        // permissions, and all three must be granted for true.
        if(Build.VERSION.SDK_INT >= 31){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                bRet = true;
            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(context,"权限不足（12）");
                    }
                });

                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT}, BT_CODE);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Before Android 12, BLE scanning needs location permissions
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                bRet = true;
            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(context,"权限不足（11）");
                    }
                });

                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 16);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        return bRet;
    }
}

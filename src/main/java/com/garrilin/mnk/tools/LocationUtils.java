/*
 * Checks whether GPS or network location is on, and opens the system location settings screen,
 * whose result returns to the activity under the given request code.
 */
package com.garrilin.mnk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

// 位置服务操作类
public abstract class LocationUtils {
    // 判断位置服务是否打开
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // 打开位置服务
    public static void openLocationSettings(Activity activity, int requestCode) {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(settingsIntent, requestCode);
    }
}

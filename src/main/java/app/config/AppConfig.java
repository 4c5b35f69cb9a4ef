/*
 * Holds app-wide static settings: the path where a downloaded APK is expected under external
 * storage, app id and key strings that stay reassignable, a fixed list of twelve device codes, and
 * one shared AlarmManager.
 */
package app.config;

import android.app.AlarmManager;
import android.os.Environment;

public abstract class AppConfig {
    /**
     * Resolved once, when the class is first loaded.
     */
    public static final String apkPath = Environment.getExternalStorageDirectory() + "/Download/com.garrilin/YTSmart.apk";

    public static String appId = "YOUR_APP_ID";
    public static String appKey = "YOUR_APP_KEY";

    public static final String[] deviceCodes = new String[] {
            "3U60430",
            "3U60431",
            "3U60432",
            "3U60433",
            "3U60434",
            "3U60435",
            "4U71820",
            "4U71821",
            "4U71822",
            "4U71823",
            "4U71824",
            "4U71825",
    };

    /**
     * Starts as null, so readers must check it before use.
     */
    public static AlarmManager alarmManager = null;
}

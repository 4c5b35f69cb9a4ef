/*
 * Builds paths under the app's external cache directory, inside a fixed subfolder, for named
 * directories and for per-key parameter JSON files.
 */
package com.garrilin.mnk.tools;

import android.content.Context;

public abstract class CachePaths {

    public static String getInovanceDir(Context context, String dir) {
        return context.getExternalCacheDir() + "/inovance/" + dir;
    }

    public static String getParamFilePath(Context context, String key) {
        return context.getExternalCacheDir() + "/inovance/file/param_" + key + ".json";
    }
}

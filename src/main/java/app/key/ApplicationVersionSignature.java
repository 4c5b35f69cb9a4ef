/*
 * Caches one Key per package name, holding that package's version code, so signatures differ
 * across version codes and stay identical for the life of the process. getSignature builds a key
 * on a miss and stores it with putIfAbsent, so concurrent callers all get whichever key was stored
 * first.
 */
package app.key;

import app.options.Key;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class ApplicationVersionSignature {
    private static final ConcurrentMap<Object, Key> signatureCache = new ConcurrentHashMap<>();

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 /* flags */);
        } catch (PackageManager.NameNotFoundException e) {
            new StringBuilder().append("Cannot resolve info for").append(context.getPackageName());
        }
        return packageInfo;
    }

    private static String getVersionCode(PackageInfo packageInfo) {
        // If package info could not be read, a random UUID is used instead; the result matches no
        // other key, and the cache keeps that key for the rest of the process.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    public static Key getSignature(Context context) {
        String packageName = context.getPackageName();
        Key result = signatureCache.get(packageName);
        if (result == null) {
            result = createSignature(context);
            Key toStore = signatureCache.putIfAbsent(packageName, result);
            if (toStore != null) {
                result = toStore;
            }
        }
        return result;
    }

    private static Key createSignature(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        String versionCode = getVersionCode(packageInfo);
        return new ObjectKey(versionCode);
    }
}

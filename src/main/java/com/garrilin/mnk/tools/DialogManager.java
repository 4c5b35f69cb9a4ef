/*
 * Tracks the activity in front and shows dialogs on it, keeping each shown dialog with a string
 * key in a list per activity. register records the activity and installs lifecycle callbacks that
 * keep currentActivity up to date. showDialog and showDialogWithKey build the dialog on the main
 * thread through a factory and store it. A dialog's own dismiss removes its entry, and destroying
 * an activity dismisses and forgets all of its dialogs. Lookups by key search only the current
 * activity's list.
 */
package com.garrilin.mnk.tools;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 对话框管理器，将对话框存在一个map中，当activity销毁时自动关闭
 */
public abstract class DialogManager {
    private static final Map dialogsByActivity = new HashMap();
    private static Activity currentActivity;


    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Does nothing when there is no current activity, no list or no matching key.
     */
    public static void dismissDialog(String key) {
        CachedDialog cached = findDialog(key);
        List<CachedDialog> list = (List)dialogsByActivity.get(currentActivity);
        if(cached != null && list != null) {
            cached.dialog.dismiss();
            LogUtils.d("remove cache dialog when dismiss");
            list.remove(cached);
        }
    }

    /**
     * A null key never matches, so it always returns null.
     */
    private static CachedDialog findDialog(String key) {
        List<CachedDialog> cachedDialogList = (List)dialogsByActivity.get(currentActivity);
        if(cachedDialogList == null) return null;
        for(CachedDialog cached: cachedDialogList) {
            if(key != null && key.equals(cached.key))
                return cached;
        }
        return null;
    }

    public static String getString(int resourceId) {
        // Returns an empty string while no activity is current.
        return currentActivity == null ? "" : currentActivity.getString(resourceId);
    }

    /**
     * Sets the given activity as current immediately rather than waiting for a lifecycle callback.
     */
    public static void register(Activity activity) {
        DialogManager.currentActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Returns a random UUID key that the caller can later pass to dismissDialog.
     */
    public static String showDialog(DialogFactory factory) {
        String key = UUID.randomUUID().toString();
        showDialogWithKey(key, factory);
        return key;
    }

    public static void showDialogWithKey(String key, DialogFactory factory) {
        // Duplicate keys are checked against the current activity's list. A second call with a key
        // that is still stored shows nothing.
        if(findDialog(key) != null) return;
        // On the main thread this runs inline through ThreadUtils, so the dialog is shown before
        // the method returns; otherwise it is posted.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(DialogManager.currentActivity == null) { // activity不存在不显示
                    return;
                }
                // The activity is read when the runnable runs, which may not be the one that was
                // current at the call.
                Dialog dialog = factory.create(currentActivity); // 创建dialog
                // 取消对话框时，从缓存列表中删除对话框
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Uses the list of the activity current at dismissal. A dialog whose
                        // activity is no longer current stays stored until that activity is
                        // destroyed.
                        List<CachedDialog> cachedDialogList = (List)dialogsByActivity.get(currentActivity);
                        if(cachedDialogList == null) return;
                        for(CachedDialog cached: cachedDialogList) {
                            if(cached.dialog == dialogInterface) {
                                LogUtils.d("remove cache dialog when dismiss");
                                cachedDialogList.remove(cached);
                                break;
                            }
                        }
                    }
                });
                // 显示对话框
                dialog.show();
                // 保存到缓存列表中
                List<CachedDialog> list = (List)dialogsByActivity.get(currentActivity);
                if(list == null) {
                    list = new ArrayList<>();
                    dialogsByActivity.put(currentActivity, list);
                }
                list.add(new CachedDialog(dialog, key));
            }
        });
    }

    public static void unregister(Activity activity) {
        DialogManager.currentActivity = null;
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) {
            // The equality check keeps a newer activity that started before this one stopped.
            if(currentActivity == activity) currentActivity = null;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dismisses every stored dialog of the destroyed activity and removes its map entry.
            List<CachedDialog> cachedDialogList = (List)dialogsByActivity.get(activity);
            if(cachedDialogList == null) return;
            for(CachedDialog cached: cachedDialogList) {
                if(cached != null) cached.dialog.dismiss();
            }
            dialogsByActivity.remove(activity);
        }
    };

    // 对话框工厂
    public interface DialogFactory {
        Dialog create(Context context);
    }

    // 缓存的Dialog，和对应的Key
    private static class CachedDialog {
        Dialog dialog;
        String key;

        public CachedDialog(Dialog mDialog, String mKey) {
            this.dialog = mDialog;
            this.key = mKey;
        }
    }

}

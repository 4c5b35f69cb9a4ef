/*
 * Helpers for running work on a new thread, on a shared cached pool, or on the main thread through
 * one lazily created main-looper Handler.
 */
package com.garrilin.mnk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// 线程操作工具类
public abstract class ThreadUtils {
    private static Handler mainHandler;
    private static ExecutorService executor;

    public synchronized static Handler getMainHandler() {
        // Created on first use under the class lock, so all callers share one Handler.
        if(mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void runOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static Future submitToPool(Callable callable) {
        // The pool is created on the first submit and reused afterwards.
        if(executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor.submit(callable);
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delay) {
        // On the main thread with zero delay the runnable runs inline before this returns. Any
        // other case is posted, including a zero delay from a worker thread.
        if(Thread.currentThread() == Looper.getMainLooper().getThread() && delay == 0) {
            runnable.run();
            return;
        }
        getMainHandler().postDelayed(runnable, delay);
    }
}

/*
 * Stand-in for the maker's private helper module com.shared.lib.util, which no registry serves:
 * one shared pool that runs the firmware-programming callbacks off the Bluetooth read thread.
 */
package com.shared.lib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    private static final ThreadPools INSTANCE = new ThreadPools();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPools() {
    }

    public static ThreadPools get() {
        return INSTANCE;
    }

    public void submit(Runnable task) {
        executor.submit(task);
    }
}

/*
 * Keeps a process-wide tick count behind a lazily created singleton; HeartService increments,
 * reads and resets it.
 */
package com.garrilin.smart.service;

import java.util.concurrent.atomic.AtomicInteger;

public class HeartCounter {

    private HeartCounter() { }
    private static AtomicInteger counter;
    private static HeartCounter instance;

    /**
     * Synchronized so the counter and instance are created only once, before any getCount call can
     * reach the counter.
     */
    public static synchronized HeartCounter getInstance() {
        if (instance == null) {
            counter = new AtomicInteger(0);
            instance = new HeartCounter();
        }
        return instance;
    }

    public int getCount() {
        return counter.get();
    }

    void increment() {
        counter.incrementAndGet();
    }

    public void setCounter(AtomicInteger counter) {
        HeartCounter.counter = counter;
    }
}

/*
 * A process-wide singleton that owns a fixed thread pool, a queue bounded to the pool size, and
 * one update thread with a rate limiter of 60 permits per second. start launches that thread only
 * once and clears its pause flag, waking anything waiting on its monitor. pause only sets the
 * flag.
 */
package com.bradetia.mikumikuar.activity.components;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class SceneUpdater {

    private static final SceneUpdater instance = new SceneUpdater();
    private final Executor executor;
    private final BlockingQueue<Integer> queue;
    private UpdateThread updateThread;

    private SceneUpdater() {
        // Use two threads fewer than the processor count, but at least one.
        int nProcessor = Runtime.getRuntime().availableProcessors();
        int nThread = nProcessor - 2;
        if (nThread < 1) {
            nThread = 1;
        }
        executor = Executors.newFixedThreadPool(nThread);
        queue = new LinkedBlockingQueue<>(nThread);
        updateThread = new UpdateThread();
    }

    public static SceneUpdater getInstance() {
        return instance;
    }

    /**
     * Synchronized so two concurrent calls cannot both see NEW and call start twice, which would
     * throw IllegalThreadStateException.
     */
    public synchronized void start() {
        if (updateThread.getState() == Thread.State.NEW) {
            updateThread.start();
        }
        updateThread.continueUpdate();
    }

    public void pause() {
        updateThread.pauseUpdate();
    }

    private class UpdateThread extends Thread {

        private final RateLimiter updateRateLimiter = RateLimiter.create(60);
        private volatile boolean pauseFlag = false;

        public void pauseUpdate() {
            pauseFlag = true;
        }

        public void continueUpdate() {
            // The flag is cleared before notifying, and notifyAll must run while holding this
            // thread's monitor or it throws IllegalMonitorStateException.
            pauseFlag = false;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
        }

    }

}

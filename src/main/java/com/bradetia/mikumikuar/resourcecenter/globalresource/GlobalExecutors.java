package com.bradetia.mikumikuar.resourcecenter.globalresource;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Accessible executors
 */
public class GlobalExecutors {
    private static final Executor localIoExecutor = Executors.newCachedThreadPool();
    private static final Executor netIoExecutor = Executors.newCachedThreadPool();

    private GlobalExecutors() {}

    /**
     * @return a shared executor which can be used to do local IO task
     */
    public static Executor getLocalIoExecutor() {
        // Each task gets an idle or new thread, so callers do not share a queue; idle threads end
        // after a minute.
        return localIoExecutor;
    }

    /**
     * @return a shared executor which can be used to do net IO task
     */
    public static Executor getNetIoExecutor() {
        // Also a pool of its own, separate from the local IO one.
        return netIoExecutor;
    }
}

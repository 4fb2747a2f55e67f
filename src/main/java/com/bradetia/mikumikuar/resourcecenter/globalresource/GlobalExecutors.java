package com.bradetia.mikumikuar.resourcecenter.globalresource;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Accessible executors
 */
public class GlobalExecutors {
    private GlobalExecutors() {}

    /**
     * @return a new single thread executor which can be used to do local IO task
     */
    public static Executor getLocalIoExecutor() {
        // Each call creates a new executor with its own thread, so callers do not share a queue.
        return Executors.newSingleThreadExecutor();
    }

    /**
     * @return a new single thread executor which can be used to do net IO task
     */
    public static Executor getNetIoExecutor() {
        // Also a fresh executor per call, separate from the local IO one.
        return Executors.newSingleThreadExecutor();
    }
}

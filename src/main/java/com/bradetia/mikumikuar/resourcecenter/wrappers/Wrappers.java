/*
 * Process-wide registry. It maps a site key to its DownloadWrapper, with "bowlroll" as the only
 * entry, and holds three concurrent maps keyed by task string: the progress listener, the stop
 * flag and a download id.
 */
package com.bradetia.mikumikuar.resourcecenter.wrappers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Wrappers
{
    /**
     * The getters return these live maps, not copies, so callers read and write this shared state
     * directly. ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<String, DownloadWrapper.ProgressListener> currentTasks =
        new ConcurrentHashMap<String, DownloadWrapper.ProgressListener>();
    private static final Map<String, AtomicBoolean> currentStopFlags =
        new ConcurrentHashMap<String, AtomicBoolean>();
    private static final Map<String, Long> currentDownloadId =
        new ConcurrentHashMap<String, Long>();
    private static final Map<String, DownloadWrapper> wrappers;

    static {
        wrappers = new ConcurrentHashMap<String, DownloadWrapper>();
        wrappers.put("bowlroll", new BowlrollWrapper());
    }

    public static DownloadWrapper getWrapper(String key)
    {
        return wrappers.get(key);
    }

    public static Map<String, DownloadWrapper> getAllWrappers()
    {
        return wrappers;
    }

    public static Map<String, DownloadWrapper.ProgressListener> getCurrentTasks()
    {
        return currentTasks;
    }

    public static Map<String, AtomicBoolean> getCurrentStopFlags()
    {
        return currentStopFlags;
    }

    public static Map<String, Long> getCurrentDownloadId()
    {
        return currentDownloadId;
    }
}

/*
 * Contract shared by site-specific downloaders, with the callback types and the integer state
 * codes used to follow a download task.
 */
package com.bradetia.mikumikuar.resourcecenter.wrappers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface DownloadWrapper
{
    /**
     *
     * @param outputFilePath extension name will be append
     * @param progressListener may be null
     */
    public File download(
        String outputFilePath,
        String[] params,
        String password,
        ProgressListener progressListener,
        AtomicBoolean stopFlag) throws IOException;

    /**
     * Receives percentage updates and completion, failure and cancel events. getState returns an
     * int, the same type as the WrapperState codes.
     */
    public static interface ProgressListener
    {
        public int getState();

        public int getPercent();
        public void onProgressChanged(int percentage);
        public void onDownloadCompleted();
        public void onProcessCompleted();
        public void onDownloadFailed(Throwable ex);
        public void onProcessFailed(Throwable ex);
        public void onCanceled();
    }

    /**
     * Lets a caller ask for a running task to stop.
     */
    public static interface Handler
    {
        public void cancel();
    }

    /**
     * Integer codes for the phases of a task: downloading, processing, their failure states,
     * completion and cancellation.
     */
    static class WrapperState
    {
        public static final int DOWNLOADING = 0;
        public static final int DOWNLOAD_FAILED = 1;
        public static final int PROCESSING = 2;
        public static final int PROCESS_FAILED = 3;
        public static final int COMPLETED = 4;
        public static final int CANCELED = 5;
    }
}

package com.bradetia.mikumikuar.resourcecenter.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamCopyUtil
{
    /**
     *
     * @param totalSize total size may not be compatible to size of input stream
     * @param stopFlag may be null
     * @return false if the copy was canceled
     */
    public static boolean copyStreamWithProgress(
        InputStream inputStream,
        OutputStream outputStream,
        long totalSize,
        DownloadWrapper.ProgressListener progressListener,
        AtomicBoolean stopFlag) throws IOException
    {
        long procSize = 0;
        int progress = 0;
        for (;;) {
            int ch = inputStream.read();
            if (ch == -1) {
                //copy correct operate
                return true;
            }
            outputStream.write(ch);
            procSize++;

            if (stopFlag != null && stopFlag.get()) {
                // copy canceled
                return false;
            }

            if (progressListener != null && totalSize > 0) {
                int newProgress = (int) (procSize * 100 / totalSize);
                if (newProgress != progress) {
                    progress = newProgress;
                    progressListener.onProgressChanged(newProgress);
                }
            }
        }
    }
}

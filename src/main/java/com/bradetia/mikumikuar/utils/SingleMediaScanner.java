package com.bradetia.mikumikuar.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Asks the media scanner to scan one file, so that e.g. a new photo shows up in the gallery.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private final File file;
    private final ScanListener listener;

    public interface ScanListener {
        void onScanFinish();
    }

    /**
     * @param listener may be null
     */
    public SingleMediaScanner(Context context, File file, ScanListener listener) {
        this.file = file;
        this.listener = listener;
        // The application context outlives an activity that finishes before the scan does.
        Context appContext = context.getApplicationContext();
        connection = new MediaScannerConnection(appContext != null ? appContext : context, this);
    }

    /**
     * Starts the scan; returns at once, the listener is called when the scan has finished.
     */
    public void connect() {
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
        if (listener != null) {
            listener.onScanFinish();
        }
    }
}

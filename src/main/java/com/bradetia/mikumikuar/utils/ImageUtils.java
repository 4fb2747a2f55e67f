/*
 * Decodes bitmaps from content URIs and files, shrinking large images by a power-of-two sample
 * size, and downloads images over HTTP. The synchronous methods do the work. The async variants
 * run them on a caller-supplied Executor and report through AsyncLoadListener or
 * AsyncDownloadListener on that executor's thread. loadLocalBitmapToImageViewAsync then moves to
 * the UI thread through the Activity. Size-limited decoding reads the image bounds in one pass and
 * decodes in a second, reopening the source each time. intPixelsToRgba converts packed ARGB ints
 * to RGBA bytes.
 */
package com.bradetia.mikumikuar.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;

public class ImageUtils {
    /**
     * Callbacks are invoked on the executor's thread, not the UI thread.
     */
    public static interface AsyncLoadListener{
        public void onCompleted(Bitmap decoded);
        public void onError(Throwable e);
    }
    public static interface AsyncDownloadListener{
        public void onCompleted();
        public void onError(Throwable e);
    }

    /**
     * Extensions carry the leading dot, the same ".ext" form that FileUtils.getFilePathExt
     * returns. The list cannot be modified.
     */
    public static final List<String> PREVIEW_IMAGE_FORMATS
            = ImmutableList.copyOf(Lists.newArrayList(".jpg", ".png", ".gif", ".bmp"));

    /**
     * Returns a bitmap no smaller than w by h where the source allows. For example, a 4000x3000
     * image with w and h of 1000 halves once to 2000x1500 and stops, since 1500/2 = 750 would fall
     * below 1000, giving a scale of 2. A target of 0 or less ignores that side, and with both at 0
     * or less the image decodes at full size.
     */
    public static Bitmap safeDecodeStream(Context context, Uri uri, int w, int h)
            throws FileNotFoundException {
        int scale = 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        ContentResolver cr = context.getContentResolver();

        if (w > 0 || h > 0) {
            opts.inJustDecodeBounds = true;
            // The bounds pass consumes the stream, so the URI is opened again for the real decode.
            InputStream boundsStream = new BufferedInputStream(cr.openInputStream(uri), 16384);
            try {
                BitmapFactory.decodeStream(boundsStream, null, opts);
            } finally {
                Closeables.closeQuietly(boundsStream);
            }
            int width = opts.outWidth;
            int height = opts.outHeight;
            // Halves only while both constrained sides would stay at or above their targets. This
            // keeps scale a power of two, which is the form inSampleSize expects.
            while ((w <= 0 || width / 2 >= w) && (h <= 0 || height / 2 >= h)) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;

        InputStream decodeStream = new BufferedInputStream(cr.openInputStream(uri), 16384);
        try {
            return BitmapFactory.decodeStream(decodeStream, null, opts);
        } finally {
            Closeables.closeQuietly(decodeStream);
        }

    }

    /**
     * Reorders each packed ARGB int into four bytes R, G, B, A, e.g. 0x80FF0000 gives FF 00 00 80.
     * The output is four times the input length.
     */
    public static byte[] intPixelsToRgba(int[] srcPixels){
        int nPixels = srcPixels.length;
        byte[] ret = new byte[nPixels*4];
        for(int i=0;i < nPixels;++i){
            int retPixelPos = i*4;
            ret[retPixelPos] = (byte) ((srcPixels[i]>>16)&0xff);
            ret[retPixelPos+1] = (byte)((srcPixels[i]>>8)&0xff);
            ret[retPixelPos+2] = (byte)(srcPixels[i]&0xff);
            ret[retPixelPos+3] = (byte) ((srcPixels[i]>>24)&0xff);
        }
        return ret;
    }

    private ImageUtils(){}

    /**
     * Decodes at full size. BitmapFactory returns null for data it cannot decode, and that null is
     * passed back as is.
     */
    public static Bitmap loadLoacalBitmap(String uri) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(uri);
        try {
            return BitmapFactory.decodeStream(fis);
        } finally {
            Closeables.closeQuietly(fis);
        }
    }

    /**
     * A null uri is reported through onError instead of throwing. Of the loading errors,
     * FileNotFoundException is the one caught and passed to onError.
     */
    public static void loadLoacalBitmapAsync(final String uri, Executor executor, final AsyncLoadListener asyncLoadListener){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // load image.
                if(uri==null){
                    asyncLoadListener.onError(new NullPointerException("uri is null"));
                    return;
                }
                else{
                    try {
                        Bitmap bitmap = loadLoacalBitmap(uri);
                        asyncLoadListener.onCompleted(bitmap);
                    } catch (FileNotFoundException e) {
                        asyncLoadListener.onError(e);
                    }
                }
            }});
    }

    public static void loadLocalBitmapToImageViewAsync(final String uri,Executor executor,
                                                          final ImageView imageView, final int resourceIdOnFail,
                                                          final Activity activity){
        // Both callbacks post to the UI thread, since views may only be changed there. A null
        // bitmap is passed to setImageBitmap unchanged.
        loadLoacalBitmapAsync(uri, executor, new AsyncLoadListener() {
            @Override
            public void onCompleted(final Bitmap decoded) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(decoded);
                    }
                });
            }
            @Override
            public void onError(final Throwable e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageResource(resourceIdOnFail);
                    }
                });
            }
        });
    }

    /**
     * Computes sampleSize the same way as safeDecodeStream, then retries the decode on
     * OutOfMemoryError with double the sample size, reopening the file each time. Attempts go up
     * to a sampleSize of 4096. The next doubling, to 8192, ends the loop, and null is returned.
     */
    public static Bitmap safeDecodeImageFile(File file, int targetWidth, int targetHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        if(targetWidth > 0 || targetHeight > 0){
            // decode preview size.
            options.inJustDecodeBounds = true;
            {
                BufferedInputStream decodeInputStream = null;
                try {
                    decodeInputStream = new BufferedInputStream(new FileInputStream(file), 16384);
                    BitmapFactory.decodeStream(decodeInputStream, null, options);

                } finally {
                    if(decodeInputStream != null){
                        try {
                            decodeInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            int previewWidth = options.outWidth;
            int previewHeight = options.outHeight;
            while( (targetWidth<=0||previewWidth/2>=targetWidth)
                    && (targetHeight<=0||previewHeight/2>=targetHeight) ) {
                previewWidth/=2;
                previewHeight/=2;
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap image = null;
        boolean over = false;
        // The loop ends once a decode returns, even if it returns null, or once the sample-size
        // limit is passed.
        while(!over){
            BufferedInputStream decodeInputStream = null;
            try {
                decodeInputStream = new BufferedInputStream(new FileInputStream(file), 16384);
                image = BitmapFactory.decodeStream(decodeInputStream, null, options);
                over = true;
            } catch (OutOfMemoryError ex) {
                // try to enlarge sampleSize
                sampleSize *= 2;
                if (sampleSize > 4096) {
                    // give up, the image stays null
                    over = true;
                }
                options.inSampleSize = sampleSize;
                System.gc(); // and hope the gc can run.
            }finally{
                if(decodeInputStream != null){
                    try {
                        decodeInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return image;
    }

    /**
     * Wraps the path in a File and delegates, with the same target rules.
     */
    public static Bitmap safeDecodeImageFile(String localPath, int targetWidth, int targetHeight) throws FileNotFoundException{
        return safeDecodeImageFile(new File(localPath), targetWidth, targetHeight);
    }

    /**
     * Runs the path overload on the executor and hands FileNotFoundException to onError.
     */
    public static void safeDecodeImageFile(final String uri, final int width, final int height, Executor executor, final AsyncLoadListener listener){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded;
                try {
                    decoded = safeDecodeImageFile(uri, width, height);
                    listener.onCompleted(decoded);
                } catch (FileNotFoundException e) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Fetches urlStr with a GET and writes the body to localFile, creating missing parent folders.
     * A response code other than 200 throws IOException before the file is opened. Closer closes
     * the registered streams in reverse order, so the file stream is flushed and closed before the
     * network stream.
     */
    public static void downloadNetImage(String urlStr,
                                          File localFile,
                                          int connectTimeoutMillis) throws IOException{
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(connectTimeoutMillis);
        urlConnection.setRequestMethod("GET");
        Closer closer = Closer.create();
        try {
            BufferedInputStream imageInputStream = new BufferedInputStream(urlConnection.getInputStream());
            closer.register(imageInputStream);
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Http request reponeses with code " + urlConnection.getResponseCode());
            }
            Files.createParentDirs(localFile);
            BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(localFile));
            closer.register(fileOutputStream);
            byte[] buf = new byte[1024];
            int readCount;

            // read blocks until at least one byte arrives and returns -1 only at the end, so the
            // >= 0 test copies the whole body.
            while ((readCount = imageInputStream.read(buf)) >= 0) {
                fileOutputStream.write(buf, 0, readCount);
            }
        }
        finally{
            closer.close();
        }
    }

    /**
     * onCompleted runs only after the file has been written and closed, and download failures go
     * to onError.
     */
    public static void downloadNetImageAsync(final String urlStr,
                                             final File localFile,
                                             final int connectTimeoutMillis,
                                             Executor executor,
                                             final AsyncDownloadListener listener){
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    downloadNetImage(urlStr, localFile, connectTimeoutMillis);
                    listener.onCompleted();
                }
                catch(IOException e){
                    listener.onError(e);
                }
            }
        });

    }

}

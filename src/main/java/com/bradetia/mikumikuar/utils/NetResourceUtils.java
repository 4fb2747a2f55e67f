/*
 * Network helpers: fetchUrl downloads a URL's full body and decodes it as UTF-8, and
 * isWifiConnected asks the system ConnectivityManager whether the Wi-Fi network is connected. Any
 * failure during fetching is printed and turned into an empty string, while the stream is closed
 * in every case.
 */
package com.bradetia.mikumikuar.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetResourceUtils {
    public static String fetchUrl(String urlStr) {
        String content = null;
        InputStream inputStream = null;
        try {

            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            inputStream = urlConnection.getInputStream();
            content = inputStreamToString(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
            // Callers cannot tell a failed fetch from an empty body, because both return "".
            content = "";

        } finally {
            // The stream is null when the URL or connection failed before it was opened, so close
            // is only attempted on a stream that exists.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    private static String inputStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            final int BUF_SIZE = 1024;
            byte[] buf = new byte[BUF_SIZE];

            while (true) {
                // Reads in 1024-byte chunks until read returns -1; a read of zero bytes simply
                // loops again.
                int readBytes = in.read(buf, 0, BUF_SIZE);
                if (readBytes == -1) {
                    break; // Reached end of InputStream
                }
                baos.write(buf, 0, readBytes);
            }

            // All bytes are gathered before decoding, so multi-byte UTF-8 characters are never
            // split at a chunk boundary.
            return new String(baos.toByteArray(), "UTF-8");

        } finally {
            baos.close();
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo may return null when the device has no Wi-Fi network type; that case
        // counts as not connected.
        return wifiInfo != null && wifiInfo.isConnected();
    }
}

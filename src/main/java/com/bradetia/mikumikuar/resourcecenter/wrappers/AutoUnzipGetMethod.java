/*
 * Wraps HttpClient's GetMethod so that getResponseBodyAsString inflates a gzip or deflate body
 * before turning the bytes into text with the response charset. The encoding is found by a
 * lower-case substring match on the Content-Encoding header, gzip checked first; a missing or
 * other encoding passes the bytes through unchanged.
 */
package com.bradetia.mikumikuar.resourcecenter.wrappers;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * A GetMethod whose body string comes back decoded when the server answers with gzip or deflate
 * Content-Encoding.
 */
public class AutoUnzipGetMethod extends GetMethod
{
    public AutoUnzipGetMethod(String uri)
    {
        super(uri);
    }

    /**
     * The raw body stays cached by getResponseBody(), so every call decodes it anew.
     */
    @Override
    public String getResponseBodyAsString() throws IOException
    {
        byte[] body = getResponseBody();
        // A missing body is handed back as null, not as an empty string.
        if (body == null) {
            return null;
        }
        Header encodingHeader = getResponseHeader("Content-Encoding");
        // Locale.US keeps the lower-casing the same on every device locale; contains also matches
        // a value such as "x-gzip".
        String encoding = (encodingHeader == null) ? "" : encodingHeader.getValue().toLowerCase(Locale.US);
        if (encoding.contains("gzip")) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        } else if (encoding.contains("deflate")) {
            body = readAll(new InflaterInputStream(new ByteArrayInputStream(body)));
        }
        // The charset is the one of the response, not of the decoded stream, so the inflated bytes
        // are read with the same charset as plain ones.
        return EncodingUtil.getString(body, getResponseCharSet());
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        // The finally block closes the inflating stream even when corrupt data makes toByteArray
        // throw.
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }
}

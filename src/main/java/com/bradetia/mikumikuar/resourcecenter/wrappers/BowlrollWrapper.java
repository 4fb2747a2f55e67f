/*
 * Downloads one file from the site at siteUrl. It first fetches the file's page, then scrapes a
 * CSRF token and the file name from the download form in that HTML, then posts both back to the
 * form's URL and streams the reply to disk through StreamCopyUtil with progress and cancellation.
 * The saved path is outputFilePath plus the remote file's extension. The Closer, the canceled flag
 * and the two HTTP methods are all settled in one finally block. On cancel, the partial file is
 * deleted and null is returned.
 */
package com.bradetia.mikumikuar.resourcecenter.wrappers;

import com.google.common.base.Preconditions;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class BowlrollWrapper
    implements DownloadWrapper
{
    /**
     * Marker strings that the page scrapers search for. Both the start of the download form and
     * the text just before the token value must appear exactly as written.
     */
    private static final String STRING_FORM_DOWNLOAD = "<div class=\"form download\">";
    private static final String STRING_BEFORE_CSRF_TOKEN =
        "input type=\"hidden\" name=\"csrf_token\" value=\"";
    /** The download site's address; runs and tests may point it at a stand-in. */
    public static String siteUrl = "https://bowlroll.net";

    @Override
    public File download(
        String outputFilePath,
        String[] params,
        String password,
        ProgressListener progressListener,
        AtomicBoolean stopFlag) throws IOException
    {
        // params[0] is the file identifier placed after "/file/". An empty array fails here with
        // IllegalArgumentException, before any network access.
        Preconditions.checkArgument(params.length >= 1);

        String url = siteUrl + "/file/" + params[0];
        // Collects the input and output streams so that the single close in finally shuts both, in
        // reverse order of registration.
        Closer closer = Closer.create();
        PostMethod method = null;
        AutoUnzipGetMethod page = null;
        // Set only when the copy reports a stop. The finally block reads it to decide whether to
        // delete the partial file.
        boolean canceled = false;
        File outFile = null;
        try
        {
            HttpClient httpClient = new HttpClient();

            page = new AutoUnzipGetMethod(url);

            page.addRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            page.addRequestHeader("Accept-Encoding", "gzip,deflate,sdch");
            page.addRequestHeader("Accept-Language", "zh-CN,zh;q=0.8");
            page.addRequestHeader("Host", "bowlroll.net");
            page.addRequestHeader("Connection", "keep-alive");
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36";
            page.addRequestHeader("User-Agent", userAgent);
            // The page body is parsed whatever the response status is. A body without the download
            // form ends in the IOException below.
            httpClient.executeMethod(page);
            String pageStr = page.getResponseBodyAsString();

            // Gives null when the hidden input is absent. Only fileName is required for the
            // download to go on.
            String csrfToken = getCsrfTokenFromPage(pageStr);
            String fileName = getFileNameFromPage(pageStr);
            if (fileName == null) {
                throw new IOException("No download form on " + url);
            }
            // The scraped name is URL-encoded as UTF-8 and then appended. For example, "a b.zip"
            // becomes ".../file/ID/download/a+b.zip".
            String urlDownload = url + "/download/" + URLEncoder.encode(fileName, "UTF-8");

            method = new PostMethod(urlDownload);

            method.addParameter("csrf_token", csrfToken);
            method.addParameter(
                "download_key",
                (password == null) ? "none" : password);

            method.addRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            // Asks for no content coding, so the streamed bytes are the file itself and
            // Content-Length is the file size used for progress.
            method.addRequestHeader("Accept-Encoding", "identity");
            method.addRequestHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
            method.addRequestHeader("Cache-Control", "max-age=0");
            method.addRequestHeader("Connection", "keep-alive");
            method.addRequestHeader("Host", "bowlroll.net");
            method.addRequestHeader("Origin", "http://bowlroll.net");
            method.addRequestHeader("Referer", url);
            method.addRequestHeader("User-Agent", userAgent);

            int status = httpClient.executeMethod(method);
            // Any status other than 200, redirects included, throws. The finally block still
            // releases both connections.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Download refused with HTTP " + status + " for " + urlDownload);
            }
            Header lengthHeader = method.getResponseHeader("Content-Length");
            String lengthStr = (lengthHeader == null) ? null : lengthHeader.getValue();
            // Stays -1 when the header is missing or not a number. StreamCopyUtil reports progress
            // only for totalSize > 0, so the listener then gets no updates.
            long length = -1;
            if (lengthStr != null) {
                try {
                    length = Long.valueOf(lengthStr);
                } catch (NumberFormatException ignored) {
                }
            }
            String ext = "";
            // The extension is taken from the last dot, dot included: "model.tar.gz" gives ".gz".
            // Because the test is > 0, a name like ".hidden" gets no extension.
            int extSepPos = fileName.lastIndexOf(".");
            if (extSepPos > 0) {
                ext = fileName.substring(extSepPos);
            }

            outFile = new File(outputFilePath + ext);
            BufferedInputStream inStream = closer.register(new BufferedInputStream(method.getResponseBodyAsStream()));
            // The parent directories must exist before FileOutputStream opens the file, or opening
            // it fails.
            Files.createParentDirs(outFile);
            BufferedOutputStream outStream = closer.register(new BufferedOutputStream(new FileOutputStream(outFile)));
            if (!StreamCopyUtil.copyStreamWithProgress(
                inStream,
                outStream,
                length,
                progressListener,
                stopFlag))
            {
                // copy canceled
                canceled = true;
            }
        } finally {
            // Closing comes first so that the output file is no longer held open when it is
            // deleted on cancel.
            closer.close();
            // canceled becomes true only after outFile is assigned, so outFile is non-null here
            // and the method returns null.
            if(canceled) {
                outFile.delete();
                outFile = null;
            }
            if (method != null) {
                method.releaseConnection();
            }
            if (page != null) {
                page.releaseConnection();
            }
        }

        return outFile;
    }

    /**
     * Returns the text between the hidden csrf_token input's value=" and the next double quote.
     * Returns null if either one is missing.
     */
    private String getCsrfTokenFromPage(String page)
    {
        String retVal = null;
        int csrfPos = page.indexOf(STRING_BEFORE_CSRF_TOKEN);
        if (csrfPos >= 0) {
            int csrfBegin = csrfPos + STRING_BEFORE_CSRF_TOKEN.length();
            int csrfEnd = page.indexOf("\"", csrfBegin);
            if (csrfEnd >= 0) {
                retVal = page.substring(csrfBegin, csrfEnd);
            }
        }
        return retVal;
    }

    /**
     * Searches only after the download-form div. It returns the text between "download/" and "\"
     * method=\"POST\"", for example "x.zip" from ".../download/x.zip\" method=\"POST\"". Returns
     * null if any marker is missing.
     */
    private String getFileNameFromPage(String page)
    {
        String retVal = null;
        int formDownloadPos = page.indexOf(STRING_FORM_DOWNLOAD);
        if (formDownloadPos >= 0) {
            formDownloadPos += STRING_FORM_DOWNLOAD.length();
            int downloadPos = page.indexOf("download/", formDownloadPos);
            if (downloadPos >= 0) {
                int postUrlBegin = downloadPos + "download/".length();
                int postUrlEnd = page.indexOf("\" method=\"POST\"", postUrlBegin);
                if (postUrlEnd >= 0) {
                    retVal = page.substring(postUrlBegin, postUrlEnd);
                }
            }
        }
        return retVal;
    }

    /**
     * Manual entry point that runs one download with fixed arguments and no progress listener.
     */
    public static void main(String[] args) throws IOException
    {
        String[] param = {"29135"};
        new BowlrollWrapper().download("D:\\temp.zip", param, "PASSWORD", null, new AtomicBoolean(false));
    }
}

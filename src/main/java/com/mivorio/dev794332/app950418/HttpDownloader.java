/*
 * Streams one GET response into a target file. Non-2xx statuses and listed MIME types are rejected
 * before anything is written. The callback hears the byte count about every getProgressInterval
 * bytes and can stop the transfer. A transfer that does not reach end of stream deletes the file.
 */
package com.mivorio.dev794332.app950418;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with a plain HTTP GET, reporting progress to a callback.
 */
final class HttpDownloader {
    interface Callback {
        int getProgressInterval();

        void setContentLength(long contentLength);

        /** Returns true when the download is cancelled. */
        boolean onProgress(long downloadedBytes);
    }

    private HttpDownloader() {
    }

    static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class: 200 and 206 give 2 and pass, while 404
            // gives 4 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters, so "text/html; charset=utf-8" becomes "text/html" before the
                // lookup.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            cb.setContentLength(connection.getContentLengthLong());
            long interval = cb.getProgressInterval();
            byte[] buffer = new byte[8192];
            long total = 0;
            long nextReport = interval;
            InputStream in = connection.getInputStream();
            boolean complete = false;
            try (OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports at the first read that reaches the threshold, then moves the
                    // threshold one interval past the current total. With interval 65536 and full
                    // 8192-byte reads, reports fall at 65536, 131072 and so on. An interval of 0
                    // reports after every read.
                    if (total >= nextReport) {
                        nextReport = total + interval;
                        if (cb.onProgress(total)) {
                            // Returns with complete still false, so the finally deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                in.close();
                // A cancelled or failed transfer leaves no part behind.
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Opens configured HTTP GET connections and streams a response body into a file. openConnection
 * sets timeouts, redirects and headers and connects; callers then check the status or content type
 * themselves, or hand the connection to saveToFile. saveToFile always disconnects it, throws on a
 * non-2xx status, reports the expected size and the running byte count to a ProgressListener, and
 * deletes the partial file when the copy fails or is cancelled.
 */
package com.mivorio.dev245803.app709073;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

// Plain HTTP GET helpers for the file downloader and the playlist expander
public final class HttpDownloader {

    /**
     * The listener is polled about every 250 ms during a copy, so cancelling takes effect at the
     * next report rather than at once.
     */
    public interface ProgressListener {
        // Called with the bytes read so far; returns true when the download is cancelled
        boolean onProgress(long bytes);

        // Called with the expected size, when the server tells it
        void addBytes(long bytes);
    }

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 250;

    private HttpDownloader() {
    }

    /**
     * The extra headers are set after Accept, so an Accept entry among them replaces acceptHeader.
     * The caller owns the returned connection and must disconnect it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.connect();
        return connection;
    }

    /**
     * Compares only the MIME type, without case and without parameters: "Audio/MPEG; charset=x"
     * matches "audio/mpeg". A response with no content type is never rejected.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String type : unacceptableTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    // Writes the answer's body to the file. A failed status throws; a failed or cancelled download leaves no file.
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Only 2xx counts as success. A 404, for example, throws IOException("HTTP 404 Not
            // Found") before any file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // getContentLength is -1 when the server sends no length, so the listener is told the
            // size only when it is known.
            long length = connection.getContentLength();
            if (length > 0 && listener != null) {
                listener.addBytes(length);
            }
            boolean finished = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                long total = 0;
                // Starting at 0 makes the first chunk report at once, since the current time minus
                // 0 is far past the interval.
                long lastReport = 0;
                int count;
                boolean cancelled = false;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    long now = System.currentTimeMillis();
                    if (listener != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        cancelled = listener.onProgress(total);
                    }
                }
                // A last report gives the listener the exact total even when the final chunks came
                // inside one interval. A cancel returned here still deletes the finished file.
                if (!cancelled && listener != null) {
                    cancelled = listener.onProgress(total);
                }
                finished = !cancelled;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                // Runs on exceptions too, so an interrupted download never leaves a truncated file
                // behind.
                if (!finished) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

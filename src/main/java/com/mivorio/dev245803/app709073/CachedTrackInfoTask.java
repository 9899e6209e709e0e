/*
 * Fetches the status page of a live stream's server off the main thread, turns it into
 * StreamMetadata, and reports back on the main thread through a
 * MetadataFetchTask.DownloadCallback. doInBackground stores the stream URL and, on failure, a
 * STATUS_ code in fields that onPostExecute reads afterwards. A failed run calls onDownloadFailed
 * and then onDownloaded with empty metadata, so every run that is not cancelled ends with
 * onDownloaded.
 */
package com.mivorio.dev245803.app709073;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * Fetches a live stream's status page (7.html at the stream server's root) and reads it into a StreamMetadata.
 */
public final class CachedTrackInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    private static final int TIMEOUT_MS = 10000;
    // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
    private static final Map<String, String> HEADERS = Collections.singletonMap("User-Agent", "Mozilla/5.0");

    private MetadataFetchTask.DownloadCallback callback;
    private String streamUrl;
    /**
     * Set only on the failure paths of doInBackground, so it is meaningful only when the result is
     * null.
     */
    private int status;

    public CachedTrackInfoTask(MetadataFetchTask.DownloadCallback callback) {
        this.callback = callback;
    }

    static String getStatusPageUrl(String streamUrl) {
        URI uri = URI.create(streamUrl);
        return uri.getScheme() + "://" + uri.getRawAuthority() + "/7.html";
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = HttpDownloader.openConnection(getStatusPageUrl(streamUrl), "text/html", HEADERS, TIMEOUT_MS, TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = MetadataFetchTask.STATUS_NOT_FOUND;
                return null;
            }
            // StreamMetadata.parse gives null when the page is not a status page, for example when
            // a server answers with something else.
            StreamMetadata metadata = StreamMetadata.parse(readPage(connection));
            if (metadata == null) {
                status = MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (IllegalArgumentException | IOException e) {
            status = MetadataFetchTask.STATUS_CONNECTION_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            // The size check runs after each read, so the text can pass 64 KiB by at most one
            // buffer, up to 69631 bytes. Whatever arrives after that is discarded.
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    protected void onCancelled() {
        // Dropping the callback keeps the finished task from holding on to the screen.
        callback = null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (isCancelled() || callback == null) {
            return;
        }
        if (metadata == null) {
            // The screen remembers a stream without status and shows its track info without it.
            callback.onDownloadFailed(streamUrl, status);
            // An empty result still goes to onDownloaded, so the screen can show the track info
            // without a status.
            metadata = StreamMetadata.empty();
        }
        callback.onDownloaded(metadata);
    }
}

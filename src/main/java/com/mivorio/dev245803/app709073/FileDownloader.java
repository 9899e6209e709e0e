/*
 * Downloads one URI per queued intent to a file on the IntentService worker thread, and reports
 * each stage as a broadcast: downloading, progress, downloaded, cancelled or error. onStartCommand
 * runs on the main thread and handles cancel requests itself, so they do not wait behind a running
 * download. It sets the volatile cancelled flag and the flag of the current ProgressReporter. The
 * reporter hands that flag back to HttpDownloader on every progress call. onHandleIntent checks
 * cancelled after downloadFile returns, to choose between the cancelled and downloaded broadcasts.
 */
package com.mivorio.dev245803.app709073;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    // Action names
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app709073.FileDownloader.action.CANCEL";

    // Extra names
    private static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709073.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app709073.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app709073.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app709073.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app709073.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app709073.extra.AUTOPLAY";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app709073.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE";

    // Broadcast Actions
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR";

    /**
     * Set on the main thread by onDestroy or by a matching cancel request, and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent being handled; onStartCommand compares cancel requests against it.
     */
    private volatile String currentUri;
    /**
     * Replaced by each download in downloadFile, so a cancel reaches only the reporter of the
     * latest download.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if(reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent overwrite extra means overwrite, so a missing flag always downloads again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // When either extra is missing nothing is downloaded, and the error broadcast carries
        // currentUri, which may itself be null.
        if (currentUri != null && toPath != null) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation is checked before the result, so a file that finished after a cancel is
            // still reported as cancelled. A null result with no cancel sends nothing here,
            // because downloadFile has already broadcast the error.
            if (cancelled) {
                broadcastCancelled(currentUri);
            } else if (downloadedFile != null){
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), autoplay);
            }
        } else {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A null URI cancels whatever is current, and a non-empty URI cancels only when it
                // equals currentUri. An empty string cancels nothing. For example, while "a"
                // downloads, a cancel for "b" is ignored but is still consumed, and is never
                // queued.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                    cancelled = true;
                    if(reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }
        // All intents other than a cancel go to IntentService, which queues them for
        // onHandleIntent one at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a file from a URI.
     *
     * @param fromUri    The URI of the file to download.
     * @param toPath     The file to save the contents to. If the path is to a directory, an attempt will be made to find the
     *                   filename in the URI.
     * @param acceptHeader  The MIME type to place in the accept header. Pass null if not required.
     * @param unacceptableMimeTypes Content types that make the download fail. Pass null if not required.
     * @param overwrite  If true, any existing file will be overwritten. If false, the download will be skipped if the file
     *                   already exists.
     * @return The file, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File downloadedFile = null;
        if (fromUri != null && toPath != null) {
            WifiManager.WifiLock wifiLock = null;
            File toFile = new File(toPath);
            // For a directory, the file name is guessed from the URI; a URI ending in /song.mp3
            // saved to a folder gives folder/song.mp3.
            if (toFile.isDirectory()) {
                //noinspection ConstantConditions
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // This is unchecked, so it is not caught by the IOException handler below and
                    // propagates out of onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // If we've specified that we should not overwrite existing files
            if (!overwrite && toFile.exists()) {
                downloadedFile = toFile;

            } else {
                try {
                    // Acquire a WifiLock to ensure we can continue downloading without interruption
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // With reference counting off, the single release in the finally block
                        // frees the lock whatever happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquiring fails, the download carries on without the lock.
                            e.printStackTrace();
                        }
                    }

                    // Notify that we're starting to download
                    broadcastDownloading(fromUri, toFile.getAbsolutePath());

                    // The field lets cancel requests reach this reporter; the local copy keeps
                    // this download bound to it even if the field is replaced.
                    reporter = new ProgressReporter(fromUri);
                    ProgressReporter progressReporter = reporter;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A rejected content type disconnects and throws FileNotFoundException, an
                        // IOException, so it ends in the error broadcast below and a null result.
                        if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.saveToFile(connection, toFile, progressReporter);
                    }
                    downloadedFile = toFile;

                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    broadcastError(fromUri, ioException.getMessage());

                } finally {
                    // isHeld guards the case where acquire threw, and the finally block also
                    // covers unchecked exceptions.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return downloadedFile;
    }

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * to match.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Forwards HttpDownloader progress as broadcasts and answers each call with the cancel flag.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, progress broadcasts stop and every call returns true.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                // totalBytes is the sum of all addBytes calls so far; addBytes(100) then
                // addBytes(50) sends 150 next to the bytes value of this call.
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }
}

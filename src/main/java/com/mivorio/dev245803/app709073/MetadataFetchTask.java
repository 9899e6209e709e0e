package com.mivorio.dev245803.app709073;

/**
 * Results of fetching a live stream's status page (see CachedTrackInfoTask).
 */
public final class MetadataFetchTask {
    /** The server answered, but not with a status page. */
    public static final int STATUS_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or the read broke off. */
    public static final int STATUS_CONNECTION_ERROR = -2;
    /** The server has no status page (HTTP error). */
    public static final int STATUS_NOT_FOUND = -3;

    private MetadataFetchTask() {
    }

    public interface DownloadCallback {
        void onDownloaded(StreamMetadata metadata);

        /**
         * @param message the stream's URL
         * @param status one of the STATUS_ constants; for -1 and -3 the stream has no status to show
         */
        void onDownloadFailed(String message, int status);
    }
}

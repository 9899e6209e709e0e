/*
 * Handles the outcome of a MetadataFetchTask for one item. On success it hands the item and the
 * stream metadata to the activity's showTrackInfo. On failure nothing is shown.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28209StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
    final Podcast28209 podcast;
    final AudioItem item;

    Podcast28209StreamStatusCallback(Podcast28209 podcast28209, AudioItem audioItem) {
        this.podcast = podcast28209;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(StreamMetadata result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadFailed(String message, int status) {
        switch (status) {
            // Only not-found and not-a-status-page failures keep their message, in lastBadHtml;
            // other statuses are ignored.
            case MetadataFetchTask.STATUS_NOT_FOUND:
            case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
                this.podcast.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}

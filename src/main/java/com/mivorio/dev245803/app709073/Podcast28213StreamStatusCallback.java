/*
 * Callback for one item's stream status fetch: a result is handed with the item to the owner's
 * showTrackInfo.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28213StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
    final Podcast28213 owner;
    final AudioItem item;

    Podcast28213StreamStatusCallback(Podcast28213 podcastPlayer, AudioItem anItem) {
        this.owner = podcastPlayer;
        this.item = anItem;
    }

    @Override
    public final void onDownloaded(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String details, int error) {
        // Codes -3 and -1, the no-status-page cases, save the message in lastBadHtml; -2 and any
        // other code do nothing.
        switch (error) {
            case MetadataFetchTask.STATUS_NOT_FOUND:
            case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
                owner.lastBadHtml = details;
                break;
        }
    }
}

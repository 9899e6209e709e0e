/*
 * Callback for one item's stream status fetch: a result goes with the item to
 * outer.onTrackInfoLoaded, and a failure is only recorded.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28214StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
    final Podcast28214 outer;
    final AudioItem audioItem;

    Podcast28214StreamStatusCallback(final Podcast28214 podcast28214, final AudioItem audioItem) {
        outer = podcast28214;
       this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded( final StreamMetadata metadata ) {
        outer.onTrackInfoLoaded(this.audioItem, metadata);
    }
    
    @Override
    public final void onDownloadFailed( final String error, final int respCode ) {
        // Codes -3 and -1 mean there is no status page, so the message is kept in lastBadHtml; a
        // -2 connection error changes nothing.
        switch (respCode) {
             case MetadataFetchTask.STATUS_NOT_FOUND:
             case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
                 outer.lastBadHtml = error;
                 break;
             default:
                 break;
        }
    }
}

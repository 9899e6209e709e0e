package com.mivorio.dev245803.app709073;

final class Podcast28214Closure15 implements MetadataFetchTask.DownloadCallback {
    final Podcast28214 outer;
    final AudioItem audioItem;

    Podcast28214Closure15(final Podcast28214 podcast28214, final AudioItem audioItem) {
        outer = podcast28214;
       this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded( final StreamMetadata dR ) {
        outer.onTrackInfoLoaded(this.audioItem, dR);
    }
    
    @Override
    public final void onDownloadFailed( final String error, final int respCode ) {
        switch (respCode) {
             case -3:
             case -1:
                 outer.lastBadHtml = error;
                 break;
             default:
                 break;
        }
    }
}

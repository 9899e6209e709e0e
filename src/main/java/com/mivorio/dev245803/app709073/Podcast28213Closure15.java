package com.mivorio.dev245803.app709073;

final class Podcast28213Closure15 implements Downloader.DownloadCallback {
    final Podcast28213 owner;
    final AudioItem item;

    Podcast28213Closure15(Podcast28213 podcastPlayer, AudioItem anItem) {
        this.owner = podcastPlayer;
        this.item = anItem;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Podcast28213.access$2600(owner, item, result);
    }

    @Override
    public final void onError(String details, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = details;
                break;
        }
    }
}

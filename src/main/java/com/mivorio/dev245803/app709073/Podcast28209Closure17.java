package com.mivorio.dev245803.app709073;

final class Podcast28209Closure17 implements Runnable {
    final Podcast28209 podcast;
    final AudioItem item;

    Podcast28209Closure17(Podcast28209 podcast28209, AudioItem audioItem) {
        this.podcast = podcast28209;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast28209.access$4600(this.podcast);
        Podcast28209.access$4800(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast28209.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

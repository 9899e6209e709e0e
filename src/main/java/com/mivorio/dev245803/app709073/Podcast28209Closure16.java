package com.mivorio.dev245803.app709073;

final class Podcast28209Closure16 implements TrackInfoListener {
    final Podcast28209 podcast;
    final AudioItem item;

    Podcast28209Closure16(Podcast28209 podcast28209, AudioItem audioItem) {
        this.podcast = podcast28209;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast28209.access$4600(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast28209.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast28209.access$4800(this.podcast);
        this.podcast.showDialog(2);
    }
}

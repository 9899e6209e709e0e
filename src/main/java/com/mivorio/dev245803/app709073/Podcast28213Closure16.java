package com.mivorio.dev245803.app709073;

final class Podcast28213Closure16 implements TrackInfoListener {
    final Podcast28213 owner;
    final AudioItem item;

    Podcast28213Closure16(Podcast28213 podcastPlayer, AudioItem anItem) {
        this.owner = podcastPlayer;
        this.item = anItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Podcast28213.access$4600(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast28213.access$4400(owner);
        owner.showingTrackInfo = true;
        Podcast28213.access$4800(owner);
        owner.showDialog(2);
    }
}

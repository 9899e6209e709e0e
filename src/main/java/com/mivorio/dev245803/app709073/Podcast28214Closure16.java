package com.mivorio.dev245803.app709073;

final class Podcast28214Closure16 implements TrackInfoCallback {
    final Podcast28214 outer;
    final AudioItem audioItem;

    Podcast28214Closure16(final Podcast28214 podcast28214, final AudioItem audioItem) {
        outer = podcast28214;
       this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded( final TrackInfo trackInfo ) {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        Podcast28214.access$4600(outer);
        outer.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum  = trackInfo.album;
            outer.trackInfoYear   = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        Podcast28214.access$4400(outer);
        outer.showingTrackInfo = true;
        Podcast28214.access$4800(outer);
        outer.showDialog(2);
    }
}

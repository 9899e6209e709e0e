/*
 * Applies a finished metadata lookup for one item to outer: clears trackInfoItem, fills the
 * track-info fields from the item and result, resets the scroll, clears the task and shows dialog
 * 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28214TrackInfoCallback implements TrackInfoListener {
    final Podcast28214 outer;
    final AudioItem audioItem;

    Podcast28214TrackInfoCallback(final Podcast28214 podcast28214, final AudioItem audioItem) {
        outer = podcast28214;
       this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReady( final TrackInfo trackInfo ) {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.trackInfoTitle = this.audioItem.title;
        // A null result empties artist, album and year, so no earlier track's values stay; a
        // non-null result's fields are copied as they are.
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }
}

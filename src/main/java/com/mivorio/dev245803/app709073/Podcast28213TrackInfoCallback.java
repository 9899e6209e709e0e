/*
 * Applies a finished metadata lookup for one item to its owner: removes dialog 3, fills the
 * track-info fields, clears the task and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28213TrackInfoCallback implements TrackInfoListener {
    final Podcast28213 owner;
    final AudioItem item;

    Podcast28213TrackInfoCallback(Podcast28213 podcastPlayer, AudioItem anItem) {
        this.owner = podcastPlayer;
        this.item = anItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        // With a null result artist, album and year become empty strings, so an earlier track's
        // values never remain; shoutcast is emptied in both cases.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}

/*
 * Listener for a tag-reading task that fills the activity's track-info fields for one item and
 * opens dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null. Dialog 3 is closed first, and
 * pendingTrack and trackInfoTask are cleared before the dialog opens.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28209TrackInfoCallback implements TrackInfoListener {
    final Podcast28209 podcast;
    final AudioItem item;

    Podcast28209TrackInfoCallback(Podcast28209 podcast28209, AudioItem audioItem) {
        this.podcast = podcast28209;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.pendingTrack = null;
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
        // A tag read gives no shoutcast text, so that field is blanked each time.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Scroll resets so the description starts at its top.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoTask = null;
        // Every field is assigned before this call, so the dialog opens with this item's values.
        this.podcast.showDialog(2);
    }
}

/*
 * Shows the track-info dialog for an item using only its own title and description, and blanks the
 * artist, album, year and shoutcast fields. It first closes dialog 3 and clears the pending track
 * and trackInfoTask. Then it sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28209ShowBasicTrackInfo implements Runnable {
    final Podcast28209 podcast;
    final AudioItem item;

    Podcast28209ShowBasicTrackInfo(Podcast28209 podcast28209, AudioItem audioItem) {
        this.podcast = podcast28209;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.pendingTrack = null;
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Scroll resets so the new description starts at its top.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

/*
 * Shows the track-info dialog for an item using only its own title and description, and blanks the
 * artist, album, year and shoutcast fields. It first closes dialog 3 and clears the pending item
 * and task. Then it sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28208ShowBasicTrackInfo implements Runnable {
    final Podcast28208 podcast;
    final AudioItem item;

    Podcast28208ShowBasicTrackInfo(Podcast28208 podcast28208, AudioItem audioItem) {
        this.podcast = podcast28208;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.pendingItem = null;
        this.podcast.pendingTask = null;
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

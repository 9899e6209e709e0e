/*
 * Shows an item's own title and description: removes dialog 3, clears pendingTrack and
 * trackInfoTask, blanks artist, album, year and shoutcast, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28213ShowBasicTrackInfo implements Runnable {
    final Podcast28213 owner;
    final AudioItem item;

    Podcast28213ShowBasicTrackInfo(Podcast28213 podcastPlayer, AudioItem anItem) {
        this.owner = podcastPlayer;
        this.item = anItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Called last, since showDialog runs the activity's dialog callbacks within the call.
        owner.showDialog(2);
    }
}

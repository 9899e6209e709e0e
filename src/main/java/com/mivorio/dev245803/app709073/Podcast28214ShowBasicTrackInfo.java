/*
 * Shows an item's track info without metadata: clears trackInfoItem and trackInfoTask, takes title
 * and description from the item, empties artist, album, year and shoutcast, and resets the scroll.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28214ShowBasicTrackInfo implements Runnable {
    final Podcast28214 outer;
    final AudioItem audioItem;

    Podcast28214ShowBasicTrackInfo(final Podcast28214 podcast28214, final AudioItem audioItem) {
        outer = podcast28214;
       this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = this.audioItem.title;
        outer.trackInfoArtist = ""; 
        outer.trackInfoAlbum = ""; 
        outer.trackInfoYear = ""; 
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Shown after every field is set, since showDialog runs the activity's onCreateDialog and
        // onPrepareDialog within the call.
        outer.showDialog(2);
    } 
}

/*
 * Removes dialog 3, clears pendingTrackItem and trackInfoTask, fills title and description from
 * the item with artist, album, year and shoutcast empty, and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

/**
 * Shows the item's own title and description without track metadata.
 */
final class Podcast28211ShowBasicTrackInfo implements Runnable {
	final Podcast28211 podcast;
	final AudioItem item;
	Podcast28211ShowBasicTrackInfo(Podcast28211 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override public final void run() {
		podcast.removeDialog(3);
		podcast.pendingTrackItem = null;
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// Shown last so the dialog callbacks that showDialog runs see the new field values.
		podcast.showDialog(2);
	}
}

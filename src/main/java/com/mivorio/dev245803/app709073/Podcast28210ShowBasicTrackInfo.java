/*
 * Shows an item's track info without any lookup: removes dialog 3, clears the pending item and
 * task, fills title and description from the item with the other fields empty, then shows dialog
 * 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28210ShowBasicTrackInfo implements Runnable {
	
	final Podcast28210 podcast;
	final AudioItem item;
	
	Podcast28210ShowBasicTrackInfo(final Podcast28210 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.pendingTrackInfoItem = null;
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
}

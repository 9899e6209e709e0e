/*
 * Shows an item's track info with no metadata: removes dialog 3, clears pendingTrackInfoItem and
 * trackInfoTask, takes title and description from the item, empties the other fields and shows
 * dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28215ShowBasicTrackInfo implements Runnable {

	final Podcast28215 podcast;
	final AudioItem item;

	Podcast28215ShowBasicTrackInfo(Podcast28215 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() {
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

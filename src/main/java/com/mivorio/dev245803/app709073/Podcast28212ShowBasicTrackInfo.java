/*
 * Shows an item's track info with no metadata: removes dialog 3, clears the pending item and task,
 * takes title and description from the item, blanks the rest, resets scrollY and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28212ShowBasicTrackInfo implements Runnable {
	final AudioItem item;
	final Podcast28212 podcast;
	
	Podcast28212ShowBasicTrackInfo(Podcast28212 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.scrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}

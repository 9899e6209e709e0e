/*
 * Applies a finished metadata lookup to the podcast: removes dialog 3, fills the track-info fields
 * for the item, resets scrollY, clears the task and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28212TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Podcast28212 podcast;
	
	Podcast28212TrackInfoCallback(Podcast28212 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(final TrackInfo track) {
		this.podcast.removeDialog(3);
		this.podcast.pendingTrackItem = null;
		
		this.podcast.trackInfoTitle = this.item.title;
		// A null result sets artist, year and album to empty strings, so no earlier track's values
		// remain.
		if (track != null) {
			this.podcast.trackInfoArtist = track.artist;
			this.podcast.trackInfoYear = track.year;
			this.podcast.trackInfoAlbum = track.album;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoYear = "";
			this.podcast.trackInfoAlbum = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.scrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.trackInfoTask = null;
		this.podcast.showDialog(2);
	}
}

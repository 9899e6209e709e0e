/*
 * Applies a finished metadata lookup for one item: removes dialog 3, fills the track-info fields,
 * clears the task and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28211TrackInfoCallback implements TrackInfoListener {
	final Podcast28211 podcast;
	final AudioItem item;
	Podcast28211TrackInfoCallback(Podcast28211 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	/**
	 * @param track Track metadata, or null
	 */
	@Override public final void onTrackInfoReady(TrackInfo track) {
		podcast.removeDialog(3);
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		if(track != null) {
			podcast.trackInfoArtist = track.artist;
			podcast.trackInfoAlbum = track.album;
			podcast.trackInfoYear = track.year;
		} else {
			// Blanking on null keeps an earlier track's artist, album and year from showing; a
			// non-null result's fields are copied as they are.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoTask = null;
		podcast.showDialog(2);
	}
}

/*
 * Applies a finished metadata lookup: removes dialog 3, fills the item's track-info fields, clears
 * the task, then shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28210TrackInfoCallback implements TrackInfoListener {
	
	final Podcast28210 podcast;
	final AudioItem item;
	
	Podcast28210TrackInfoCallback(final Podcast28210 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		podcast.removeDialog(3);

		podcast.pendingTrackInfoItem = null;

		podcast.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so none of an earlier track's values carry
		// over.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoTask = null;
		// The fields and trackInfoTask are set first because showDialog runs the activity's
		// onCreateDialog and onPrepareDialog within this call.
		podcast.showDialog(2);
	}
	
}

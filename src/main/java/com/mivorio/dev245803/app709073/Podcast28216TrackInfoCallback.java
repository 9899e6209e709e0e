/*
 * Applies a finished metadata lookup to outer: removes dialog 3, fills trackTitle and the other
 * track fields, resets scrollY, clears the task and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28216TrackInfoCallback implements TrackInfoListener {
	
	Podcast28216TrackInfoCallback(Podcast28216 parent, AudioItem item) {
		super();
		outer = parent;
		this.item = item;
	}

	final Podcast28216 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackTitle = item.title;
		// A null result empties artist, album and year, so an earlier track's values don't linger.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
    	outer.scrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}
}

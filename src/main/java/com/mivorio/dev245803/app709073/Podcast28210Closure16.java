package com.mivorio.dev245803.app709073;

final class Podcast28210Closure16 implements TrackInfoListener {
	
	final Podcast28210 podcast;
	final AudioItem item;
	
	Podcast28210Closure16(final Podcast28210 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		podcast.removeDialog(3);

		Podcast28210.access$4600(podcast);

		podcast.trackInfoTitle = item.title;
		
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

		Podcast28210.access$4400(podcast);
		podcast.showingTrackInfo = true;
		Podcast28210.access$4800(podcast);
		podcast.showDialog(2);
	}
	
}

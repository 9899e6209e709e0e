package com.mivorio.dev245803.app709073;

final class Podcast28215Closure16 implements TrackInfoCallback {

	final Podcast28215 podcast;
	final AudioItem item;

	Podcast28215Closure16(Podcast28215 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast28215.access$4600(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast28215.access$4400(podcast);
		podcast.showingTrackInfo = true;
		Podcast28215.access$4800(podcast);
		podcast.showDialog(2);
	}

}

package com.mivorio.dev245803.app709073;

final class Podcast28211Closure16 implements TrackInfoListener {
	final Podcast28211 podcast;
	final AudioItem item;
	Podcast28211Closure16(Podcast28211 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	/**
	 * @param track Track metadata, or null
	 */
	@Override public final void onTrackInfo(TrackInfo track) {
		podcast.removeDialog(3);
		Podcast28211.access$4600(podcast);
		podcast.trackInfoTitle = item.title;
		if(track != null) {
			podcast.trackInfoArtist = track.artist;
			podcast.trackInfoAlbum = track.album;
			podcast.trackInfoYear = track.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast28211.access$4400(podcast);
		podcast.showingTrackInfo = true;
		Podcast28211.access$4800(podcast);
		podcast.showDialog(2);
	}
}

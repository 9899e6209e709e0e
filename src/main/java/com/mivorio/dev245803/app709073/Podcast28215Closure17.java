package com.mivorio.dev245803.app709073;

final class Podcast28215Closure17 implements Runnable {

	final Podcast28215 podcast;
	final AudioItem item;

	Podcast28215Closure17(Podcast28215 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);
		Podcast28215.access$4600(podcast);

		Podcast28215.access$4800(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast28215.access$4400(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}

package com.mivorio.dev245803.app709073;

final class Podcast28210Closure17 implements Runnable {
	
	final Podcast28210 podcast;
	final AudioItem item;
	
	Podcast28210Closure17(final Podcast28210 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast28210.access$4600(podcast);
		Podcast28210.access$4800(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast28210.access$4400(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
}

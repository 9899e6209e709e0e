package com.mivorio.dev245803.app709073;

final class Podcast28212Closure17 implements Runnable {
	final AudioItem item;
	final Podcast28212 podcast;
	
	Podcast28212Closure17(Podcast28212 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		Podcast28212.access$4600(this.podcast);
		Podcast28212.access$4800(this.podcast);
		this.podcast.streamingTitle = this.item.title;
		this.podcast.streamingArtist = "";
		this.podcast.streamingTrackTitle = "";
		this.podcast.streamingAlbum = "";
		this.podcast.streamingComment = "";
		this.podcast.streamingUrl = this.item.url;
		Podcast28212.access$4400(this.podcast);
		this.podcast.showingStreamingDialog = true;
		this.podcast.showDialog(2);
	}
}

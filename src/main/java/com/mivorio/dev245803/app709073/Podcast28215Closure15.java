package com.mivorio.dev245803.app709073;

final class Podcast28215Closure15 implements Downloader.DownloadCallback {

	final Podcast28215 podcast;
	final AudioItem item;

	Podcast28215Closure15(Podcast28215 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onDownloaded(DownloadResult result) {
		Podcast28215.access$2600(this.podcast, this.item, result);
	}

	@Override
	public void onFailed(String source, int reason) {
		// Only these failure codes record the failed source.
		switch (reason) {
		case -3:
		case -1:
			this.podcast.lastBadHtml = source;
			break;

		default:
			break;
		}
	}
}

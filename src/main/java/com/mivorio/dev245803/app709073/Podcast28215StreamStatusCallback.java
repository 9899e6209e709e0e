/*
 * Callback for one item's stream status fetch: a result goes with the item to showTrackInfo.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28215StreamStatusCallback implements MetadataFetchTask.DownloadCallback {

	final Podcast28215 podcast;
	final AudioItem item;

	Podcast28215StreamStatusCallback(Podcast28215 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onDownloaded(StreamMetadata result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public void onDownloadFailed(String source, int reason) {
		// Only these failure codes record the failed source.
		switch (reason) {
		case MetadataFetchTask.STATUS_NOT_FOUND:
		case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
			this.podcast.lastBadHtml = source;
			break;

		// A -2 connection error, or any other code, leaves lastBadHtml holding whatever it had
		// before.
		default:
			break;
		}
	}
}

/*
 * Routes one item's stream status fetch: a result is passed with the item to showTrackInfo, and a
 * failure is only recorded.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28211StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
	final Podcast28211 podcast;
	final AudioItem item;
	Podcast28211StreamStatusCallback(Podcast28211 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override public final void onDownloaded(StreamMetadata result) {
		podcast.showTrackInfo(item, result);
	}
	@Override public final void onDownloadFailed(String error, int code) {
		// Only error codes -3 and -1 keep the message
		switch(code) {
			case MetadataFetchTask.STATUS_NOT_FOUND:
			case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
				podcast.lastBadHtml = error;
				break;
			// A -2 connection error, or any other code, leaves lastBadHtml as it was.
			default: break;
		}
	}
}

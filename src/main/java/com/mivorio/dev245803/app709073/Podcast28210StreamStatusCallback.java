/*
 * Receives one item's stream status fetch: a result goes with that item to the podcast's
 * showTrackInfo, and a failure is only recorded.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28210StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
	
	final Podcast28210 podcast;
	final AudioItem item;
	
	Podcast28210StreamStatusCallback(final Podcast28210 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamMetadata streamMetadata) {
		podcast.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onDownloadFailed(String uri, int reason) {
		// Codes -3 and -1 store the message in lastBad7Html; a -2 connection error changes
		// nothing.
		switch (reason) {
		case MetadataFetchTask.STATUS_NOT_FOUND:
		case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
			podcast.lastBad7Html = uri;
			break;
		default:
			break;
		}
	}
	
}

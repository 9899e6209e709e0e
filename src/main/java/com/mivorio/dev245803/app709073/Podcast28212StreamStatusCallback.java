/*
 * Handles one item's stream status fetch; a result goes with the item to showTrackInfo.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28212StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
	final AudioItem item;
	final Podcast28212 podcast;
	
	Podcast28212StreamStatusCallback(Podcast28212 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onDownloaded(StreamMetadata result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public void onDownloadFailed(String message, int taskResult) {
		// Only -3 and -1 store the message in lastErrorHtml; a -2 connection error falls through
		// the switch with no effect.
		switch (taskResult) {
			case MetadataFetchTask.STATUS_NOT_FOUND:
			case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
				this.podcast.lastErrorHtml = message;
		}
	}
}

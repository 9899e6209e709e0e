/*
 * Callback for one item's stream status fetch: a result goes with the item to outer.showTrackInfo.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28216StreamStatusCallback implements MetadataFetchTask.DownloadCallback {
	Podcast28216StreamStatusCallback(Podcast28216 parent, 
			AudioItem item) {
		outer = parent;
		this.item = item;
	}
	
	final Podcast28216 outer;
	final AudioItem item;

	@Override
	public final void onDownloaded(StreamMetadata downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadFailed(String message, int statusCode) {
		// Only -1 and -3 store the message in lastBadHtml; a -2 connection error changes nothing.
		switch (statusCode) {
		case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
		case MetadataFetchTask.STATUS_NOT_FOUND:
			outer.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}

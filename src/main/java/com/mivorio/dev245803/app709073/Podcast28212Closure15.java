package com.mivorio.dev245803.app709073;

final class Podcast28212Closure15 implements MetadataFetchTask.DownloadCallback {
	final AudioItem item;
	final Podcast28212 podcast;
	
	Podcast28212Closure15(Podcast28212 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onDownloadComplete(DownloadResult result) {
		Podcast28212.access$2600(this.podcast, this.item, result);
	}

	@Override
	public void onTaskResult(String message, int taskResult) {
		switch (taskResult) {
			case -3:
			case -1:
				this.podcast.downloadErrorMessage = message;
		}
	}
}

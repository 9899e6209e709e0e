/*
 * Receives a MetadataFetchTask result for a stream item: success passes the item and status to the
 * screen's showTrackInfo, and some failures keep their message in lastBadHtml.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28217StreamStatusCallback
  implements MetadataFetchTask.DownloadCallback
{
  final Podcast28217 podcast;
  final AudioItem item;

  Podcast28217StreamStatusCallback(Podcast28217 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloaded(StreamMetadata result)
  {
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadFailed(String message, int code)
  {
    // Only STATUS_NOT_A_STATUS_PAGE and STATUS_NOT_FOUND fall out of the switch; any other code
    // returns without touching the screen.
    switch (code)
    {
    default:
      return;
    case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
    case MetadataFetchTask.STATUS_NOT_FOUND:
    }
    this.podcast.lastBadHtml = message;
  }
}

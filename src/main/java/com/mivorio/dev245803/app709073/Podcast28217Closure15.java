package com.mivorio.dev245803.app709073;

final class Podcast28217Closure15
  implements MetadataFetchTask.DownloadCallback
{
  final Podcast28217 podcast;
  final AudioItem item;

  Podcast28217Closure15(Podcast28217 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    Podcast28217.access$2600(this.podcast, this.item, result);
  }

  @Override
  public final void onDownloadError(String message, int code)
  {
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.podcast.lastBadHtml = message;
  }
}

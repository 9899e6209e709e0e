/*
 * Receives looked-up info for an item and shows it: closes dialog 3, fills the screen's track info
 * fields from the item and the info, clears the pending item and task, and shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28217TrackInfoCallback
  implements TrackInfoListener
{
  final Podcast28217 podcast;
  final AudioItem item;

  Podcast28217TrackInfoCallback(Podcast28217 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo info)
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null info leaves artist, album and year as empty strings, never null, so the fields read
    // the same as after Podcast28217ShowBasicTrackInfo.
    if (info != null)
    {
      this.podcast.trackInfoArtist = info.artist;
      this.podcast.trackInfoAlbum = info.album;
      this.podcast.trackInfoYear = info.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.trackInfoTask = null;
    this.podcast.showDialog(2);
  }
}

/*
 * A Runnable that closes dialog 3, clears the screen's pending track and task references, and
 * fills its track info fields from the item alone, leaving artist, album, year and Shoutcast text
 * empty, before showing dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28217ShowBasicTrackInfo
  implements Runnable
{
  final Podcast28217 podcast;
  final AudioItem item;

  Podcast28217ShowBasicTrackInfo(Podcast28217 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Starts the info text at the top instead of where an earlier track's info was scrolled to.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}

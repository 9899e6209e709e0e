/*
 * Closes dialog 3 and shows a long toast that track info could not be got, leaving the screen's
 * track info fields untouched.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28217ShowTrackInfoError
  implements Runnable
{
  final Podcast28217 podcast;

  Podcast28217ShowTrackInfoError(Podcast28217 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched;
 * pendingTrack and trackInfoTask are left as they are.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28209ShowTrackInfoError implements Runnable {
    final Podcast28209 podcast;

    Podcast28209ShowTrackInfoError(Podcast28209 podcast28209) {
        this.podcast = podcast28209;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

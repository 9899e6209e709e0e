/*
 * Ends a track info lookup that failed: removes dialog 3, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28213ShowTrackInfoError implements Runnable {
    final Podcast28213 owner;

    Podcast28213ShowTrackInfoError(Podcast28213 podcastPlayer) {
        this.owner = podcastPlayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

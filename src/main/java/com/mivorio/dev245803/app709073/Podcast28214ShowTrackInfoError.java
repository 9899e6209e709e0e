/*
 * Handles a failed track info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * string as a long toast; no field of outer changes.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28214ShowTrackInfoError implements Runnable {
    final Podcast28214 outer;

    Podcast28214ShowTrackInfoError(final Podcast28214 podcast28214) {
        outer = podcast28214; 
    }

    @Override
    public final void run() {
        // 3 is the loading dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

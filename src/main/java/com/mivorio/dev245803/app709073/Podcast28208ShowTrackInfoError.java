/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched;
 * the pending item and task fields are left as they are.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28208ShowTrackInfoError implements Runnable {
    final Podcast28208 podcast;

    Podcast28208ShowTrackInfoError(Podcast28208 podcast28208) {
        this.podcast = podcast28208;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Ends a failed lookup by removing dialog 3 and showing the unable_to_get_track_info string as a
 * long toast, leaving every track-info field as it was.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28210ShowTrackInfoError implements Runnable {
	
	final Podcast28210 podcast;
	
	Podcast28210ShowTrackInfoError(final Podcast28210 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}

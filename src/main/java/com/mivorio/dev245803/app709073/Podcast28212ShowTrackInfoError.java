/*
 * Handles a failed lookup: removes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; no field changes.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28212ShowTrackInfoError implements Runnable {
	final Podcast28212 podcast;
	
	Podcast28212ShowTrackInfoError(Podcast28212 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

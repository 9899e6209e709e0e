/*
 * Handles a failed lookup: removes dialog 3, then shows the unable_to_get_track_info string as a
 * long toast, changing no field.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28215ShowTrackInfoError implements Runnable {

	final Podcast28215 podcast;

	Podcast28215ShowTrackInfoError(Podcast28215 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);
		Toast.makeText(
				podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}

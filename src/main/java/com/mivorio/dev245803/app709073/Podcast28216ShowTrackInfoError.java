/*
 * Handles a failed lookup: removes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; no field changes.
 */
package com.mivorio.dev245803.app709073;

import android.widget.Toast;

final class Podcast28216ShowTrackInfoError implements Runnable {
	
	Podcast28216ShowTrackInfoError(Podcast28216 podcast) {
		super();
		outer = podcast;
	}

	final Podcast28216 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

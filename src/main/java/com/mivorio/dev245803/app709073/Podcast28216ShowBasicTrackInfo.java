/*
 * Shows an item's track info with no metadata: removes dialog 3, clears pendingItem and
 * trackInfoTask, sets trackTitle and trackDescription from the item, empties the other fields and
 * shows dialog 2.
 */
package com.mivorio.dev245803.app709073;

final class Podcast28216ShowBasicTrackInfo implements Runnable {
	
	Podcast28216ShowBasicTrackInfo(Podcast28216 podcast, AudioItem item) {
		super();
		outer = podcast;
		this.item = item;
	}

	final Podcast28216 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.trackInfoTask = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
    	outer.scrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

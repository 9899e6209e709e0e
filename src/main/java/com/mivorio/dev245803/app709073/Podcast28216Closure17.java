package com.mivorio.dev245803.app709073;

final class Podcast28216Closure17 implements Runnable {
	
	Podcast28216Closure17(Podcast28216 podcast, AudioItem item) {
		super();
		outer = podcast;
		this.item = item;
	}

	final Podcast28216 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast28216.access$4600(outer);
		Podcast28216.access$4800(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
    	Podcast28216.access$4400(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

package com.mivorio.dev245803.app709073;

final class Podcast28216Closure16 implements TrackInfoCallback {
	
	Podcast28216Closure16(Podcast28216 parent, AudioItem item) {
		super();
		outer = parent;
		this.item = item;
	}

	final Podcast28216 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Podcast28216.access$4600(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
    	Podcast28216.access$4400(outer);
		outer.showingTrackInfo = true;
		Podcast28216.access$4800(outer);
		outer.showDialog(2);
	}
}

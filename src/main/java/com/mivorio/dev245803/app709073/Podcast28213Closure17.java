package com.mivorio.dev245803.app709073;

final class Podcast28213Closure17 implements Runnable {
    final Podcast28213 owner;
    final AudioItem item;

    Podcast28213Closure17(Podcast28213 podcastPlayer, AudioItem anItem) {
        this.owner = podcastPlayer;
        this.item = anItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast28213.access$4600(owner);
        Podcast28213.access$4800(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast28213.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

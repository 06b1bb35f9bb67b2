package com.meldetec.musiksundamp3;

final class Audio163925$18 implements Runnable {
    final Audio163925 owner;
    final AudioItem audioItem;

    Audio163925$18(Audio163925 audioPlayer, AudioItem audioItem) {
        super();
        this.owner = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same dialog swap as when info loads, but with no fetched metadata: only the item's title
        // and description are shown.
        owner.removeDialog(3);
        Audio163925.access$5000(owner);
        Audio163925.access$5200(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio163925.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

package com.meldetec.musiksundamp3;

final class Audio163925$17 implements InfoCallback {
    final Audio163925 owner;
    final AudioItem audioItem;

    Audio163925$17(Audio163925 audioPlayer, AudioItem audioItem) {
        super();
        this.owner = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is closed before the fields are filled and dialog 2 opened.
        owner.removeDialog(3);
        Audio163925.access$5000(owner);
        owner.trackInfoTitle = audioItem.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Without fetched info, artist, album and year are empty rather than null. Title and
            // description always come from the item.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio163925.access$4800(owner);
        owner.showingTrackInfo = true;
        Audio163925.access$5200(owner);
        owner.showDialog(2);
    }
}

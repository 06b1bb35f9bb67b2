package com.meldetec.musiksundamp3;

/**
 * The title and description always come from the item. Null info blanks the artist, album and
 * year.
 */
final class Audio163929$17 implements InfoCallback {
    final Audio163929 audio;
    final AudioItem item;

    Audio163929$17(Audio163929 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio163929.access$5000(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always blank on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio163929.access$4800(this.audio);
        // Set before showDialog so the flag is already true while the dialog is built.
        this.audio.showingTrackInfo = true;
        Audio163929.access$5200(this.audio);
        this.audio.showDialog(2);
    }
}

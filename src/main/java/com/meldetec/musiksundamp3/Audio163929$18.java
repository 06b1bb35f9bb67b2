package com.meldetec.musiksundamp3;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio163929$18 implements Runnable {
    final Audio163929 audio;
    final AudioItem item;

    Audio163929$18(Audio163929 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio163929.access$5000(this.audio);
        // Unlike the InfoCallback path, access$5200 runs before the fields are filled.
        Audio163929.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio163929.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

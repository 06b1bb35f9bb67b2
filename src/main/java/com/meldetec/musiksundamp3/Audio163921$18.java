package com.meldetec.musiksundamp3;

final class Audio163921$18
    implements Runnable {

    final Audio163921 activity;
    final AudioItem item;

    Audio163921$18(Audio163921 audio163921, AudioItem audioitem) {
        activity = audio163921;
        item = audioitem;
    }

    @Override
    public final void run() {
    	// This has the same effect as $17 with a null TrackInfo. The difference is that
    	// access$5200 runs before the fields are filled.
    	activity.removeDialog(3);
    	Audio163921.access$5000(activity);
    	Audio163921.access$5200(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio163921.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

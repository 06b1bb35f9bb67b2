package com.meldetec.musiksundamp3;

final class Audio163921$17 implements InfoCallback {
    final Audio163921 activity;
    final AudioItem item;

    Audio163921$17(Audio163921 audio163921, AudioItem audioitem) {
        activity = audio163921;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	activity.removeDialog(3);
    	Audio163921.access$5000(activity);
    	activity.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year become empty strings, so earlier values are
        // not shown.
        if (trackinfo != null) {
        	activity.trackInfoArtist = trackinfo.artist;
        	activity.trackInfoAlbum = trackinfo.album;
        	activity.trackInfoYear = trackinfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item, never from trackinfo. The shoutcast
        // field is always cleared.
        activity.trackInfoDescription = item.description;
        Audio163921.access$4800(activity);
        activity.showingTrackInfo = true;
        Audio163921.access$5200(activity);
        activity.showDialog(2);
    }
}

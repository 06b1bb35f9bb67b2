package com.meldetec.musiksundamp3;

final class TrackInfoCallback implements InfoCallback
{
	final Audio163922 outer;
	final AudioItem item;

	TrackInfoCallback(final Audio163922 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio163922.access$5000(outer);
		outer.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked so values from the previous track do
		// not carry over.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This callback always clears the Shoutcast field.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio163922.access$4800(outer);
		outer.showingTrackInfo = true;
		Audio163922.access$5200(outer);
		outer.showDialog(2);
	}
}

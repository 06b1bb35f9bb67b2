package com.meldetec.musiksundamp3;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio163922 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio163922 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio163922.access$5000(outer);
		Audio163922.access$5200(outer);
		// All fields are set before showDialog(2) so the dialog reads them; only the title and
		// description come from the item.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio163922.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

package com.meldetec.musiksundamp3;

/*static */final class Audio163927$17 implements InfoCallback {
	final Audio163927 this$0;
	
	Audio163927$17(Audio163927 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;	
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		// Dialog 3 is removed and old info disposed before the fields are refilled. With null
		// track_info, artist, album and year become empty.
		this.this$0.removeDialog(3);
		this.this$0.disposeTrackInfo();

		this.this$0.trackInfoTitle = this.item.title;
		if (track_info != null) {
			this.this$0.trackInfoArtist = track_info.artist;
			this.this$0.trackInfoAlbum = track_info.album;
			this.this$0.trackInfoYear = track_info.year;
		}	
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}	
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// Remote views are rebuilt before showingTrackInfo and the top part are updated, then
		// dialog 2 is shown.
		this.this$0.setupRemoteViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.updateScreenTopPart();
		this.this$0.showDialog(2);
	}
}

package com.meldetec.musiksundamp3;

/*static */final class Audio163927$18 implements Runnable {
	final Audio163927 this$0;
	
	Audio163927$18(Audio163927 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;	
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.disposeTrackInfo();
		// Here the top part is redrawn before the fields are set. Only title and description come
		// from the item, and every other field is empty.
		this.this$0.updateScreenTopPart();

		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.setupRemoteViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

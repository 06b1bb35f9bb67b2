package com.meldetec.musiksundamp3;

	final class Audio163919$17 implements InfoCallback {

		Audio163919$17(Audio163919 audioActivity, AudioItem audioItem) {
			activity = audioActivity;
			item = audioItem;
		}

		@Override
		public final void onInfo(TrackMetadata info) {
			// progress dialog
			activity.removeDialog(3);
			
			activity.hideRefreshProgress();

			activity.trackInfoTitle = item.title;
			// Null metadata shows blank artist, album and year. Shoutcast is always cleared, and
			// the description comes from the item.
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			// the description comes from the playlist entry of this track
			activity.trackInfoDescription = item.description;

			activity.updateTrackInfoViews();

			// The flag is set before refreshList so the list is drawn in track-info mode.
			activity.showingTrackInfo = true;
			activity.refreshList();
			// track info dialog
			activity.showDialog(2);
		}

		final Audio163919 activity;
		final AudioItem item;


	}

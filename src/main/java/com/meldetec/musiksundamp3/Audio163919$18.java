package com.meldetec.musiksundamp3;

	final class Audio163919$18 implements Runnable {

		Audio163919$18(Audio163919 audioActivity, AudioItem audioItem) {
			activity = audioActivity;
			item = audioItem;
		}

		@Override
		public final void run() {
			// progress dialog
			activity.removeDialog(3);
			
			activity.hideRefreshProgress();

			activity.refreshList();
			
			// Fields are filled the same way as for null metadata. Here the list is refreshed
			// before showingTrackInfo is set.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoViews();

			activity.showingTrackInfo = true;
			// track info dialog
			activity.showDialog(2);
		}

		final Audio163919 activity;
		final AudioItem item;

	}

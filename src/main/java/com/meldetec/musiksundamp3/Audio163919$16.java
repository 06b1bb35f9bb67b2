package com.meldetec.musiksundamp3;

	/**
	 * Listener for a track metadata request: shows the loaded track info, and keeps
	 * the text that came with certain load errors in the activity.
	 */
	final class Audio163919$16 implements MetadataFetchTask.LoadListener {

		Audio163919$16(Audio163919 audioActivity, AudioItem audioItem) {
			activity = audioActivity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public final void onLoadError(String html, int error) {
			// Only codes -3 and -1 keep the returned text in lastBadHtml; any other error is
			// ignored.
			switch (error) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
			}
		}

		final Audio163919 activity;
		final AudioItem item;


	}

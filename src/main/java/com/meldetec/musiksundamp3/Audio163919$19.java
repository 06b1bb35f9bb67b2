package com.meldetec.musiksundamp3;

import android.widget.Toast;

	final class Audio163919$19 implements Runnable {

		Audio163919$19(Audio163919 audioActivity) {
			activity = audioActivity;
		}

		@Override
		public final void run() {
			// progress dialog
			activity.removeDialog(3);
			
			// No track info fields change and no track info dialog opens.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio163919 activity;

	}

package com.meldetec.musiksundamp3;

import android.widget.Toast;

/*static */final class Audio163927$19 implements Runnable {
	final Audio163927 this$0;
	
	Audio163927$19(Audio163927 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 is always removed before the failure toast, so it never stays open.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

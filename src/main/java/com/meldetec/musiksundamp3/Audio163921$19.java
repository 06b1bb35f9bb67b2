package com.meldetec.musiksundamp3;

import android.widget.Toast;

final class Audio163921$19
    implements Runnable {

    final Audio163921 activity;

    Audio163921$19(Audio163921 audio163921) {
        activity = audio163921;
    }

    @Override
    public final void run() {
    	Audio163921 audio163921 = activity;
    	audio163921.removeDialog(3);
    	// 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
    	Toast.makeText(audio163921, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.meldetec.musiksundamp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that no track info could be fetched.
 */
final class Audio163929$19 implements Runnable {
    final Audio163929 audio;

    Audio163929$19(Audio163929 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}

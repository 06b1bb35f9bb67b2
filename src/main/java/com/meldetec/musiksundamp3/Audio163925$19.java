package com.meldetec.musiksundamp3;

import android.widget.Toast;

final class Audio163925$19 implements Runnable {
    final Audio163925 owner;

    Audio163925$19(Audio163925 audioPlayer) {
        super();
        this.owner = audioPlayer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

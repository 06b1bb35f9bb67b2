package com.meldetec.musiksundamp3;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio163922 outer;

    ToastErrorRunnable(final Audio163922 outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 before showing the error.
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
